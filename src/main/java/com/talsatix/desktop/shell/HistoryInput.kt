/*
 * Turns keyboard combos and chrome button clicks into back or forward navigation through one run
 * path. Back goes straight to the back dispatcher. Forward runs only when history can go forward:
 * it first calls closeOverlays with the history's back action, then advances history. onKey
 * reduces a key-down event to a step with navKeyFor, reading whether text is focused at the moment
 * of the event.
 */
package com.talsatix.desktop.shell

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.talsatix.desktop.DesktopOcBack
import com.talsatix.desktop.shell.chrome.ChromeNav
import com.talsatix.desktop.shell.chrome.ChromePlatform

/** The single routing point for keyboard combos and mouse back/forward side buttons. */
internal class HistoryInput(
    private val back: DesktopOcBack,
    private val history: DesktopHistory,
    private val platform: ChromePlatform,
    private val textFocused: () -> Boolean,
) {
    /**
     * The enablement checks are bound references, so the current value is read whenever ChromeNav
     * calls them.
     */
    val chromeNav: ChromeNav = ChromeNav(
        canBack = back::canDispatch,
        canForward = history::canGoForward,
        onBack = { run(NavStep.BACK) },
        onForward = { run(NavStep.FORWARD) },
    )

    fun run(step: NavStep): Boolean = when (step) {
        NavStep.BACK -> back.dispatch()
        // With nothing ahead in history, this returns false and closeOverlays is not called.
        NavStep.FORWARD -> if (history.canGoForward) {
            back.closeOverlays(history.backAction)
            history.forward()
        } else false
    }

    /** Key observer; `false` = not consumed, let it propagate. */
    fun onKey(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        val step = navKeyFor(
            key = e.key,
            platform = platform,
            alt = e.isAltPressed,
            meta = e.isMetaPressed,
            ctrl = e.isCtrlPressed,
            shift = e.isShiftPressed,
            textFocused = textFocused(),
        ) ?: return false
        // The event is reported as consumed even if run returns false, so a matched combo never
        // propagates.
        run(step)
        return true
    }
}
