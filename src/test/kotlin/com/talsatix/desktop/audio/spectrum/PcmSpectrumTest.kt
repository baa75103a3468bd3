/*
 * Pushes a 1 kHz sine into a PcmTap and reads PcmSpectrum through an injected clock, checking
 * where the peak lands, that the bands are mirrored, that a stale tap reads as silence, and that
 * stopping twice leaves no consumer on the tap.
 */
package com.talsatix.desktop.audio.spectrum

import com.talsatix.desktop.audio.PcmTap
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PcmSpectrumTest {
    /**
     * Interleaved stereo at 48 kHz: it/2 is the frame index, so both channels carry the same
     * 0.5-amplitude sample.
     */
    private fun tone(hz: Double, frames: Int): FloatArray = FloatArray(frames * 2) {
        (0.5 * sin(2 * PI * hz * (it / 2) / 48000)).toFloat()
    }

    @Test
    fun toneLightsItsOwnBandMirroredAndStaleTapReadsSilence() {
        val tap = PcmTap()
        var clock = 0L
        val spectrum = PcmSpectrum(tap) { clock }
        spectrum.start()
        tap.push(tone(1000.0, 4096), 4096)
        // Setting the clock to the tap's last push time makes the data read as fresh.
        clock = tap.lastPushNs
        val ticks = FloatArray(BANDS * 2)
        assertTrue(spectrum.read(ticks, 0L))

        val edges = bandEdges(48000)
        // The tone's FFT bin is round(1000 * FFT_SIZE / 48000); the band whose edges hold that bin
        // is the one expected to peak.
        val bin = Math.round(1000.0 * FFT_SIZE / 48000).toInt()
        val band = (0 until BANDS).first { bin >= edges[it] && bin < edges[it + 1] }
        val loudest = (0 until BANDS).maxBy { ticks[it] }
        assertTrue(loudest in band - 1..band + 1, "loudest band $loudest, tone band $band")
        // The tone's own band must be normalised to exactly 1.
        assertEquals(1f, ticks[band])
        assertTrue(ticks[0] < 0.5f && ticks[BANDS - 1] < 0.5f)
        // The second half of the output mirrors the first: index b matches 2*BANDS-1-b.
        for (b in 0 until BANDS) assertEquals(ticks[b], ticks[2 * BANDS - 1 - b])

        // 300 ms without a push: the bars fall to zero instead of freezing.
        clock += 300_000_000L
        assertFalse(spectrum.read(ticks, 300L))
        assertTrue(ticks.all { it == 0f })

        spectrum.stop()
        // A second stop must be harmless, and afterwards the tap must have no consumers.
        spectrum.stop()
        assertEquals(0, tap.consumerCount)
    }
}
