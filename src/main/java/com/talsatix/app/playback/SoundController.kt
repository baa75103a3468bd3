package com.talsatix.app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The sound settings as the listener sees them: the time skipping silence saved. */
data class SoundUi(val savedMs: Long = 0L)

/** The sound settings: what the [applier] can apply, and the time saved, shown through [ui]. */
class SoundController(private val applier: () -> SoundApplier) {
    var ui by mutableStateOf(SoundUi())
        private set

    /** What this device can apply of the advanced effects. */
    val advanced: AdvancedCaps? get() = applier().advancedCaps

    fun setSavedMs(ms: Long) {
        ui = ui.copy(savedMs = ms)
    }
}
