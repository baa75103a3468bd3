package com.talsatix.app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A set sleep timer: it ends after its minutes, or when the item playing ends ([atItemEnd]). */
data class SleepUi(val atItemEnd: Boolean)

/**
 * The sleep timer: when it runs out, [sleep] stops the sound. [after] runs its block later, on
 * the player's thread, and returns a cancel; every call comes on that thread.
 */
class SleepTimer(
    private val after: (Long, () -> Unit) -> () -> Unit,
    private val sleep: () -> Unit,
) {
    /** The timer that is set, or null. */
    var ui by mutableStateOf<SleepUi?>(null)
        private set
    private var pending: (() -> Unit)? = null

    fun start(minutes: Int) {
        cancel()
        val ms = minutes * 60_000L
        ui = SleepUi(false)
        pending = after(ms) {
            pending = null
            ui = null
            sleep()
        }
    }

    /** Sleep when the item playing now ends. */
    fun atItemEnd() {
        cancel()
        ui = SleepUi(true)
    }

    fun cancel() {
        pending?.invoke()
        pending = null
        ui = null
    }

    fun onItemEnded() {
        if (ui?.atItemEnd != true) return
        ui = null
        sleep()
    }
}
