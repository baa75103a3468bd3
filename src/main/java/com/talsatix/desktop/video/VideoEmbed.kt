package com.talsatix.desktop.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The desktop video embed relay: in `EMBED` mode it sends `attach` once per
 * target, then `place` for the current slot while the video is visible (a
 * target is known, nothing covers it, the window is showing), else `hide`.
 *
 * @param send writes a command line to the helper.
 * @param onMode called when the mode changes.
 * @param canvas the app window's X11 canvas id.
 */
class VideoEmbed(
    private val send: (String) -> Unit = {},
    private val onMode: (EmbedMode) -> Unit = {},
    private val canvas: () -> Long? = { null },
) {
    // Compose state, so the UI recomposes on a mode change. Only `mode()` and `reset()` change it.
    var mode by mutableStateOf(EmbedMode.NONE)
        private set

    private var slot: EmbedRect? = null            // where the video should sit (window px)
    private var covered = false                    // app UI covers the video
    private var windowShowing = true               // the window is visible
    private var target: Long? = null               // the window id to attach to
    private var sentTarget: Long? = null           // last window id attached
    private var shown: EmbedRect? = null    // what was last placed (place dedupe)

    /** The canvas id for a new launch; it also counts as already attached. */
    fun launchTarget(): Long? {
        // The id is also stored as `sentTarget`, so `sync` sends no `attach` for the id this
        // launch already carries.
        val id = canvas()
        target = id
        sentTarget = id
        return id
    }

    /** The helper's mode; a change resets the placement and calls `onMode`. */
    fun mode(m: EmbedMode) {
        // Repeating the same mode neither calls `onMode` nor drops the placement.
        if (mode == m) return
        mode = m
        // Clearing `shown` forces a fresh `place` under the new mode.
        shown = null
        onMode(m)
        sync()
    }

    /** The slot rectangle; null ⇒ no slot. */
    fun slot(r: EmbedRect?) {
        slot = r
        sync()
    }

    /** Whether app UI covers the video. */
    fun covered(b: Boolean) {
        covered = b
        sync()
    }

    /** Whether the window is showing. */
    fun windowShowing(b: Boolean) {
        windowShowing = b
        sync()
    }

    /** A live canvas id; a changed id is attached on the next sync. */
    fun target(id: Long?) {
        target = id
        sync()
    }

    /** Back to `NONE`, forgetting the target and placement. */
    fun reset() {
        // Slot, cover and visibility are kept. No `onMode` call or sync runs here, and nothing is
        // sent.
        mode = EmbedMode.NONE
        shown = null
        sentTarget = null
        target = null
    }

    /** `attach` for a new target, then the current slot, or hide. */
    private fun sync() {
        // Outside `EMBED`, the updates are stored but nothing is sent, so the state is current
        // when `EMBED` arrives.
        if (mode != EmbedMode.EMBED) return
        val id = target
        // A null target never detaches. The last attached id stays in `sentTarget`.
        if (id != null && (sentTarget == null || id != sentTarget)) {
            send(attachCmd(id))
            sentTarget = id
            shown = null // re-place under the new attach, even at an unchanged slot
        }
        // `want` is null when there is no target, the video is covered, the window is hidden, or
        // there is no slot.
        val want = if (id != null && !covered && windowShowing) slot else null
        if (want != null) {
            // `place` is sent only when the rectangle changes. `hide` is sent once, and only after
            // something was placed.
            if (want != shown) { send(placeCmd(want)); shown = want }
        } else if (shown != null) { send(HIDE_CMD); shown = null }
    }

}
