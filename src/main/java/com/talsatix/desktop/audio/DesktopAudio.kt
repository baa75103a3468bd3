/*
 * Declares the desktop audio bridge: a PCM tap, listing and choosing output devices, user gain,
 * trim, boost and advanced sound settings, stream facts, and a saved-milliseconds value with a
 * callback that receives it.
 */
package com.talsatix.desktop.audio

import com.talsatix.app.playback.AdvancedCaps
import com.talsatix.app.playback.BoostResult
import com.talsatix.desktop.audio.out.OutputDevice
import com.talsatix.shared.player.AdvancedSound
import com.talsatix.shared.player.StreamFacts

/**
 * The desktop audio bridge: PCM tap, output devices, gain and sound settings.
 */
interface DesktopAudio {
    val tap: PcmTap
    fun outputs(): List<OutputDevice>
    fun select(d: OutputDevice)
    fun streamFacts(): StreamFacts?
    fun setUserGain(g: Float)
    fun setTrim(on: Boolean)
    fun setBoost(on: Boolean): BoostResult
    val advancedCaps: AdvancedCaps
    fun setAdvanced(s: AdvancedSound)
    fun savedMs(): Long
    var onSaved: (Long) -> Unit
}
