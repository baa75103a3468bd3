package com.talsatix.desktop.shell

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf

import com.talsatix.app.ui.FrameNav
import com.talsatix.shared.nav.NavState
import com.talsatix.ui.log.UiLog

/**
 * Default limit on back entries. For example, the 51st push drops the oldest.
 */
const val HISTORY_CAP = 50

/**
 * Desktop back/forward history, modelled on a web browser. Recording fires only on a genuine
 * change of the current [NavState]; consecutive equal states dedupe. Back pops the newest prior
 * state and pushes the current one onto Forward and vice versa; any fresh navigation drops the
 * Forward side. The back list is capped at [cap] entries.
 *
 * While the history replays a state, [restoring] is set so [record] skips it.
 */
@Stable
class DesktopHistory(private val cap: Int = HISTORY_CAP) {
    private val backList = mutableStateListOf<NavState>()
    private val forwardList = mutableStateListOf<NavState>()
    private var frame: FrameNav? = null
    /**
     * Set only inside step, so navigation caused by replaying history is not recorded as a fresh
     * move.
     */
    private var restoring = false

    /** Steps back in history, or falls through to the frame's own back when there is none. */
    val backAction: () -> Unit = { if (!back()) frame?.back() }

    /** Bind [frame] and restart bookkeeping. */
    fun attach(frame: FrameNav) { this.frame = frame; clear() }

    /** Unbind on teardown, but only if [frame] is still the bound one. */
    fun detach(frame: FrameNav) { if (this.frame === frame) { this.frame = null; clear() } }

    /** Records a navigation to [next]; the frame's current state is what gets pushed onto the
     *  back list. */
    fun record(next: NavState) {
        // Without a bound frame there is no current state to push, so nothing is recorded.
        val f = frame ?: return
        if (restoring) return
        val prev = f.nav
        // Equal consecutive states are deduped and do not clear the Forward side.
        if (prev == next) return
        backList.add(prev)
        // Drops the oldest entry, so the back list never exceeds cap.
        if (backList.size > cap) backList.removeAt(0)
        forwardList.clear()
    }

    val canGoBack: Boolean get() = backList.isNotEmpty()
    val canGoForward: Boolean get() = forwardList.isNotEmpty()

    /** Step back: true iff there was somewhere to go. */
    fun back(): Boolean {
        val f = frame ?: return false
        if (backList.isEmpty()) return false
        val target = backList.removeAt(backList.lastIndex)
        // No trim is needed: forward entries only ever come off the back list, so both lists
        // together stay within cap.
        forwardList.add(f.nav)
        step(f, target)
        UiLog.i("OcNav", "history back n=${backList.size} fwd=${forwardList.size}")
        return true
    }

    /** Step forward: true iff there was somewhere to go. */
    fun forward(): Boolean {
        val f = frame ?: return false
        if (forwardList.isEmpty()) return false
        val target = forwardList.removeAt(forwardList.lastIndex)
        backList.add(f.nav)
        if (backList.size > cap) backList.removeAt(0)
        step(f, target)
        UiLog.i("OcNav", "history forward n=${backList.size} fwd=${forwardList.size}")
        return true
    }

    private fun step(f: FrameNav, target: NavState) {
        restoring = true
        // finally resets the flag even if go throws, so later navigation is still recorded.
        try { f.go(target) } finally { restoring = false }
    }

    private fun clear() { backList.clear(); forwardList.clear() }
}
