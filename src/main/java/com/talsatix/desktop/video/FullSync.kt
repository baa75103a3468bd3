package com.talsatix.desktop.video

/**
 * Keeps the page's fullscreen state (reported by the helper) and the app's
 * fullscreen flag in step. A page-enter that arrives while the app is already
 * full is answered with one page exit, and the app flag is cleared.
 */
class FullSync(
    /** Apply the app-fullscreen flag (`VideoPresentation.setFull`). */
    private val setApp: (Boolean) -> Unit,
    /** Ask the current helper to leave page fullscreen (`exitfull`). */
    private val exitPage: () -> Unit,
) {
    private var page = false
    private var app = false

    /** The page's fullscreen state as reported by the helper. */
    fun onPage(on: Boolean) {
        // The `!page` check keeps a repeated "on" report from sending a second exit.
        if (on && app && !page) {
            // Page went full while the app is full: mark the page full, ask it
            // to exit, and clear the app flag.
            page = true
            // `page` is set first, so the helper's later "off" report clears it.
            // `setAppState(false)` is then a no-op.
            exitPage()
            setAppState(false)
            return
        }
        page = on
        setAppState(on)
    }

    /** The app's fullscreen flag. Leaving app fullscreen also exits a full page. */
    fun onApp(on: Boolean) {
        app = on
        // Leaving app fullscreen sends `exitfull` only when the page is full.
        if (!on && page) {
            page = false
            exitPage()
        }
    }

    private fun setAppState(on: Boolean) {
        // `setApp` runs only on a change. `onApp` sets `app` directly, so the app's own change is
        // never echoed back to it.
        if (app == on) return
        app = on
        setApp(on)
    }
}
