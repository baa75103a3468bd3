/*
 * Keeps a volume level clamped to 0..1 and a mute flag in Compose state; each change sends the
 * sink 0 when muted, otherwise volumeGain(level), and saves both values.
 */
package com.talsatix.desktop.audio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.player.VolumeControl
import com.talsatix.desktop.platform.VolumePrefs

/**
 * Desktop volume: level and mute state, applied through [sink] as a cubic gain and persisted
 * through [save].
 */
class DesktopVolume(
    initial: VolumePrefs,
    private val sink: (gain: Float) -> Unit,
    private val save: (VolumePrefs) -> Unit = {},
) : VolumeControl {
    private var levelState by mutableFloatStateOf(initial.level.coerceIn(0f, 1f))
    private var mutedState by mutableStateOf(initial.muted)

    // Sends the starting gain to the sink without saving.
    init { apply(false) }

    override var level: Float
        get() = levelState
        set(v) {
            levelState = v.coerceIn(0f, 1f)
            // Raising the level above zero unmutes; setting it to 0 leaves the mute flag
            // unchanged.
            if (levelState > 0f) mutedState = false
            apply()
        }

    override val muted: Boolean get() = mutedState

    private fun apply(persist: Boolean = true) {
        // The gain is cubic: a level of 0.5 yields a gain of 0.125.
        sink(if (muted) 0f else volumeGain(level))
        if (persist) save(VolumePrefs(level = level, muted = muted))
    }

    override fun toggleMute() {
        // Unmuting at level 0 would still be silent, so the level jumps to RESTORE and mute is
        // cleared.
        if (levelState <= 0f) {
            levelState = RESTORE
            mutedState = false
        } else mutedState = !mutedState
        apply()
    }

    private companion object {
        // Level restored when unmuting from zero.
        const val RESTORE = 0.5f
    }
}
