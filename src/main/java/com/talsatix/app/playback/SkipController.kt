/*
 * Keeps the back and forward skip lengths. load reads them from device settings on io and
 * publishes them on main, while the setters change ui at once and write to settings in the
 * background.
 */
package com.talsatix.app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.player.SkipLengths
import com.talsatix.ui.platform.DeviceSettings
import java.util.concurrent.Executor

/** The skip lengths: kept in [settings] (on [io]), shown through [ui] (changed on [main]). */
class SkipController(
    private val settings: DeviceSettings,
    private val io: Executor,
    private val main: Executor,
) {
    var ui by mutableStateOf(SkipLengths())
        private set

    fun load() = io.execute {
        // A missing or non-numeric value gives null, and the length already in ui is kept for it.
        val back = settings.get(BACK)?.toIntOrNull()
        val forward = settings.get(FORWARD)?.toIntOrNull()
        main.execute { ui = SkipLengths(back ?: ui.backSeconds, forward ?: ui.forwardSeconds) }
    }

    fun setBack(seconds: Int) {
        ui = ui.copy(backSeconds = seconds)
        // ui changes before the write, so the screen does not wait for storage.
        io.execute { settings.put(BACK, seconds.toString()) }
    }

    fun setForward(seconds: Int) {
        ui = ui.copy(forwardSeconds = seconds)
        io.execute { settings.put(FORWARD, seconds.toString()) }
    }

    private companion object {
        const val BACK = "skip.back_s"
        const val FORWARD = "skip.forward_s"
    }
}
