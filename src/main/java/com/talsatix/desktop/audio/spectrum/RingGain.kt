package com.talsatix.desktop.audio.spectrum

import kotlin.math.log2
import kotlin.math.max

/**
 * Level detector with slow decay: each band gets a tilt of
 * [TILT_DB_PER_OCTAVE] per octave, the peak tracks the loudest tilted band
 * seen recently (decaying at [GAIN_DECAY_DB_PER_S]), and the ceiling sits
 * [GAIN_HEADROOM_DB] below that peak but never closer than
 * [GAIN_MIN_RANGE_DB] to [FLOOR_DB].
 */
class RingGain {
    /**
     * Tilt step is 3 * log2(16000/60) / 42, about 0.58 dB per band, so the top band gets about
     * 23.6 dB.
     */
    private val tilt = FloatArray(BANDS) { TILT_DB_PER_OCTAVE * it * log2(HIGH_HZ / LOW_HZ) / BANDS }
    private var peakDb = FLOOR_DB
    private var lastMs = Long.MIN_VALUE

    fun reset() {
        peakDb = FLOOR_DB
        lastMs = Long.MIN_VALUE
    }

    fun apply(db: FloatArray, out: FloatArray, nowMs: Long) {
        // The first call has no decay; gaps are capped at 1 s (6 dB) and a backward clock gives 0.
        val dt = if (lastMs == Long.MIN_VALUE) 0f else ((nowMs - lastMs) / 1000f).coerceIn(0f, 1f)
        lastMs = nowMs
        var loudest = peakDb - GAIN_DECAY_DB_PER_S * dt
        for (b in 0 until BANDS) loudest = max(loudest, db[b] + tilt[b])
        peakDb = max(loudest, FLOOR_DB)
        // With peak at FLOOR_DB the ceiling is -36 dB, so the divisor is never below 24 dB.
        val ceiling = max(peakDb - GAIN_HEADROOM_DB, FLOOR_DB + GAIN_MIN_RANGE_DB)
        for (b in 0 until BANDS) {
            out[b] = ((db[b] + tilt[b] - FLOOR_DB) / (ceiling - FLOOR_DB)).coerceIn(0f, 1f)
        }
    }
}
