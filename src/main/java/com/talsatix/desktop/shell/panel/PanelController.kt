package com.talsatix.desktop.shell.panel

import java.awt.Point
import kotlin.math.abs

/** Time after a focus-hide during which a toggle is ignored. */
const val TOGGLE_GUARD_MS = 500L

/**
 * Owns the panel's shown state and two rules: a toggle shortly after a focus-hide is ignored,
 * and focus loss hides the panel only once focus has actually been gained.
 */
class PanelController(
    private val session: Session,
    private val now: () -> Long,
    private val screens: () -> List<ScreenArea>,
    private val log: (String) -> Unit,
) {
    private var window: PanelWindow? = null
    /**
     * A show requested while no window is bound is kept here and replayed by bind.
     */
    private var pending = false
    private var pendingAnchor: Point? = null
    private var focusGained = false

    // A Minimum sentinel (not MIN_VALUE): (now - sentinel) must not overflow and accidentally fall
    // under TOGGLE_GUARD_MS, which would guard the first toggle.
    private var lastFocusHideAt: Long = Long.MIN_VALUE / 2

    // Set once a Wayland compositor has ignored a requested position; later shows pass no anchor.
    private var anchorIgnored = false

    val shown: Boolean get() = window?.shown == true

    fun bind(w: PanelWindow) {
        window = w
        // Only the last show requested while unbound is replayed, with its anchor.
        if (pending) {
            pending = false
            val a = pendingAnchor
            pendingAnchor = null
            show(a)
        }
    }

    fun unbind() {
        // Shows requested after this are queued until the next bind.
        window = null
    }

    fun toggle(anchor: Point?) {
        when {
            // A toggle while shown always hides, even inside the guard window.
            shown -> hide(HideReason.TOGGLE)
            // Example: a focus-hide at 1000 ms ignores a toggle at 1400 ms, but a toggle at 1500
            // ms shows.
            now() - lastFocusHideAt < TOGGLE_GUARD_MS -> log("toggle guarded")
            else -> show(anchor)
        }
    }

    fun show(anchor: Point?) {
        val w = window ?: run {
            pending = true
            pendingAnchor = anchor
            return
        }
        val effective = if (anchorIgnored) null else anchor
        // Reset on every show, so a focus loss before this show gains focus does not hide it.
        focusGained = false
        w.showAt(panelBounds(effective, screens(), session))
    }

    fun hide(reason: HideReason) {
        val w = window ?: return
        // Hiding an already hidden panel does nothing and logs nothing.
        if (!w.shown) return
        // Only focus hides start the toggle guard.
        if (reason == HideReason.FOCUS) lastFocusHideAt = now()
        w.hide()
        log("hide reason=$reason")
    }

    fun focusGained() {
        focusGained = true
    }

    fun focusLost() {
        if (focusGained && shown) hide(HideReason.FOCUS)
    }

    /**
     * Compares the requested position with where the window actually landed. On Wayland, an offset
     * of more than 16 px on either axis marks anchors as ignored for the rest of the session.
     */
    fun placed(requested: Point, actual: Point) {
        if (session != Session.WAYLAND) return
        val deltaX = abs(requested.x - actual.x)
        val deltaY = abs(requested.y - actual.y)
        // Example: requested (100, 900) landing at (100, 920) gives deltaY 20; the flag is never
        // cleared afterwards.
        if (deltaX > 16 || deltaY > 16) {
            anchorIgnored = true
            log("placement ignored")
        }
    }
}
