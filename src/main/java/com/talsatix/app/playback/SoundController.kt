package com.talsatix.app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.player.AdvancedSound
import com.talsatix.ui.platform.DeviceSettings
import java.util.concurrent.Executor

/** The sound settings as the listener sees them, with the time skipping silence saved. */
data class SoundUi(
    val skipSilence: Boolean = false,
    val boost: BoostResult = BoostResult.OFF,
    val effects: AdvancedSound = AdvancedSound.OFF,
    val savedMs: Long = 0L,
)

/**
 * The sound settings: kept in [settings] (read and written on [io]), applied through the
 * [applier], shown through [ui] (changed on [main]); what [load] applied goes to [log].
 */
class SoundController(
    private val applier: () -> SoundApplier,
    private val settings: DeviceSettings,
    private val io: Executor,
    private val main: Executor,
    private val log: (String) -> Unit = {},
) {
    var ui by mutableStateOf(SoundUi())
        private set

    /** What this device can apply of the advanced effects. */
    val advanced: AdvancedCaps? get() = applier().advancedCaps

    fun setSavedMs(ms: Long) {
        ui = ui.copy(savedMs = ms)
    }

    /** Reads the kept settings and applies them. */
    fun load() = io.execute {
        val on = { key: String -> settings.get(key) == "1" }
        val skip = on(SKIP_SILENCE)
        val boost = on(BOOST)
        val effects = AdvancedSound(on(EVEN), on(CLEAR), on(MONO))
        main.execute {
            applier().setSkipSilence(skip)
            applier().setAdvanced(effects)
            ui = ui.copy(skipSilence = skip, boost = applier().setVoiceBoost(boost), effects = effects)
            log("sound applied skip_silence=$skip boost=${ui.boost} even=${effects.even} clear=${effects.clear} mono=${effects.mono}")
        }
    }

    fun setSkipSilence(on: Boolean) {
        applier().setSkipSilence(on)
        ui = ui.copy(skipSilence = on)
        keep(SKIP_SILENCE to on)
    }

    fun setVoiceBoost(on: Boolean): BoostResult {
        val result = applier().setVoiceBoost(on)
        ui = ui.copy(boost = result)
        keep(BOOST to (result == BoostResult.ON))
        return result
    }

    fun setAdvanced(s: AdvancedSound) {
        applier().setAdvanced(s)
        ui = ui.copy(effects = s)
        keep(EVEN to s.even, CLEAR to s.clear, MONO to s.mono)
    }

    private fun keep(vararg values: Pair<String, Boolean>) = io.execute {
        for ((key, on) in values) settings.put(key, if (on) "1" else "0")
    }

    private companion object {
        const val SKIP_SILENCE = "sound.skip_silence"
        const val BOOST = "sound.voice_boost"
        const val EVEN = "sound.even"
        const val CLEAR = "sound.clear"
        const val MONO = "sound.mono"
    }
}
