package com.talsatix.desktop.session

/**
 * When the app shows and hides, and when a return to it is worth a refresh.
 *
 * Shown turns the foreground tick and the network watch on and refreshes; hidden turns both
 * off. Focus can come back without the window being shown again, so returning to the app
 * also re-arms the foreground tick and the refresh, each on its own slower clock.
 *
 * All methods are synchronized.
 */
class DesktopLifecycle(
    private val nowMs: () -> Long,
    private val foreground: (Boolean) -> Unit,
    private val refresh: () -> Unit,
    private val networkWatch: (Boolean) -> Unit,
) {
    /**
     * The foreground marker doubles as the "shown" flag: NEVER means hidden or not yet shown.
     */
    private var lastForegroundMs = NEVER
    private var lastRefreshMs = NEVER

    /** The window is presented. */
    @Synchronized
    fun shown() {
        val now = nowMs()
        lastForegroundMs = now
        lastRefreshMs = now
        foreground(true)
        refresh()
        networkWatch(true)
    }

    /**
     * The window is hidden. The foreground marker is forgotten as well, so that a return of
     * focus does nothing until the window is shown again.
     */
    @Synchronized
    fun hidden() {
        lastForegroundMs = NEVER
        foreground(false)
        networkWatch(false)
    }

    /**
     * The window regained focus while still presented.
     */
    @Synchronized
    fun focusGained() {
        // shown() set both markers, so the subtractions below never start from NEVER and cannot
        // overflow.
        if (lastForegroundMs == NEVER) return // not shown
        val now = nowMs()

        // Beat again only once the last foreground beat is older than a minute.
        if (now - lastForegroundMs > FOREGROUND_AGAIN_MS) {
            lastForegroundMs = now
            foreground(true)
        }
        if (now - lastRefreshMs > REFRESH_AGAIN_MS) {
            lastRefreshMs = now
            refresh()
        }
    }

    companion object {
        private const val NEVER = Long.MIN_VALUE

        // At most one extra foreground beat per minute from focus changes.
        const val FOREGROUND_AGAIN_MS = 60_000L

        // At most one extra refresh per ten minutes from focus changes.
        const val REFRESH_AGAIN_MS = 600_000L
    }
}
