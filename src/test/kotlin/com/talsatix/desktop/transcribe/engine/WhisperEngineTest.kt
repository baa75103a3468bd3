package com.talsatix.desktop.transcribe.engine

import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals

class WhisperEngineTest {
    private fun tone(hz: Double, seconds: Double) =
        FloatArray((seconds * PCM_RATE).toInt()) { (0.5 * sin(2 * PI * hz * it / PCM_RATE)).toFloat() }

    @Test
    fun melFeaturesPeakInTheToneBandAndPaddingSitsAtTheFloor() {
        val feats = MelFilters().logMel(tone(1000.0, 2.0))
        assertEquals(80 * 3000, feats.size)
        val frame = 100 // 1.0 s into the tone
        val loudest = (0 until 80).maxBy { feats[it * 3000 + frame] }
        // Slaney mel: 1 kHz is mel 15, the peak of band 26 of 80 spread over 0..8 kHz.
        assertEquals(26, loudest)
        val top = feats.max()
        // Past the 2 s of tone the window is zero padding: every band is clamped 8 decades
        // (2 after scaling) below the loudest value.
        for (m in 0 until 80) assertEquals(top - 2f, feats[m * 3000 + 2500], 1e-5f)
    }
}
