package com.talsatix.desktop.audio.spectrum

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

const val FFT_SIZE = 2048   // 42.7 ms window; ~23 Hz resolution at 48 kHz
const val BANDS = 42        // unique log bands; mirrored to the 84 ticks
const val LOW_HZ = 60f
const val HIGH_HZ = 16000f
const val FLOOR_DB = -60f
// Top of the fixed [FLOOR_DB, TOP_DB] dBFS range used by [lifts].
const val TOP_DB = -10f
// Per-octave tilt that RingGain adds across the bands.
const val TILT_DB_PER_OCTAVE = 3f
// RingGain auto-gain tuning.
const val GAIN_HEADROOM_DB = 3f
const val GAIN_MIN_RANGE_DB = 24f
const val GAIN_DECAY_DB_PER_S = 6f

/**
 * Ring band edges as FFT bin indices: [BANDS]+1 log-spaced edges from
 * [LOW_HZ] to [HIGH_HZ], rounded to the nearest bin and made strictly
 * increasing (starting at bin 1 or above), then clamped so every band
 * keeps at least one bin below N/2.
 */
fun bandEdges(rate: Int): IntArray {
    val n = FFT_SIZE
    val edges = IntArray(BANDS + 1)
    val sweep = (HIGH_HZ / LOW_HZ).toDouble()
    for (b in 0..BANDS) {
        val hz = LOW_HZ * sweep.pow(b.toDouble() / BANDS)
        // E.g. 60 Hz * 2048 / 48000 = 2.56, which rounds to bin 3; 16 kHz gives bin 683.
        val bin = (hz * n / rate).roundToInt()
        edges[b] = when (b) {
            // Bin 0 is DC and is never part of a band.
            0 -> max(1, bin)
            else -> max(bin, edges[b - 1] + 1)
        }
    }
    val maxBin = n / 2
    // Runs from the top down so edges[BANDS] stays <= N/2 (1024) and each edge stays below the
    // next; this only bites at lower rates.
    for (b in BANDS downTo 0) edges[b] = min(edges[b], maxBin - (BANDS - b))
    return edges
}

/**
 * Fold N/2 bin magnitudes to per-band dBFS, taking the peak bin of each
 * band. The scale makes a full-scale Hann-windowed sine read 0 dBFS
 * (the window halves the amplitude, so such a sine peaks at N/4).
 */
fun bandDb(mags: FloatArray, edges: IntArray, out: FloatArray) {
    // A full-scale Hann-windowed sine peaks at 2048/4 = 512, and 512 * 4/2048 = 1, which reads 0
    // dB.
    val scale = 4f / FFT_SIZE
    for (b in 0 until BANDS) {
        var sum = 0f
        // Takes the peak bin, not a sum; strictly increasing edges give each band at least one
        // bin.
        for (k in edges[b] until edges[b + 1]) if (mags[k] > sum) sum = mags[k]
        // The 1e-9 floor keeps log10 finite on silence, giving -180 dB.
        out[b] = 20f * log10(max(sum * scale, 1e-9f))
    }
}

/**
 * Fold N/2 bin magnitudes to per-band dBFS and map them linearly from
 * [FLOOR_DB]..[TOP_DB] to 0..1.
 */
fun lifts(mags: FloatArray, edges: IntArray, out: FloatArray) {
    bandDb(mags, edges, out)
    for (b in 0 until BANDS) {
        // Uses a fixed range, unlike RingGain's moving ceiling.
        out[b] = ((out[b] - FLOOR_DB) / (TOP_DB - FLOOR_DB)).coerceIn(0f, 1f)
    }
}

/** Mirror [BANDS] values onto 2×[BANDS] ticks: band b goes to tick b and to
 * the tick at the same distance from the far end. */
fun mirror(bands: FloatArray, ticks: FloatArray) {
    val half = BANDS
    for (b in 0 until BANDS) {
        // Since half == BANDS this index is just b.
        val v = bands[b * half / BANDS]
        ticks[b] = v
        // E.g. b=0 also goes to tick 83, and b=41 to tick 42.
        ticks[2 * half - 1 - b] = v
    }
}
