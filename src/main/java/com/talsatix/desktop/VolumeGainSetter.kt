package com.talsatix.desktop

import com.talsatix.desktop.audio.DesktopAudioEngine

/** Sets the engine's user volume gain. */
internal class VolumeGainSetter(private val engine: DesktopAudioEngine) : (Float) -> Unit {
    /**
     * Forwarded unclamped; any range check on the gain belongs to the engine.
     */
    override fun invoke(gain: Float) {
        engine.setUserGain(gain)
    }
}
