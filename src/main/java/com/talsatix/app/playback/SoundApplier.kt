package com.talsatix.app.playback

import com.talsatix.shared.player.AdvancedSound

/** Where the sound settings take effect: the platform's audio. */
interface SoundApplier {
    fun setSkipSilence(on: Boolean)

    fun setVoiceBoost(on: Boolean): BoostResult

    val advancedCaps: AdvancedCaps

    fun setAdvanced(s: AdvancedSound)
}
