/*
 * Turns one audio chunk into a normalized log-mel spectrogram. The constructor builds the Hann
 * window, the cosine and sine tables and the 80-band triangular filterbank once. Each logMel call
 * then uses these read-only tables and writes only its own local arrays. Samples flow through
 * padding, a direct per-frame DFT, filterbank projection, log10, and a final pass that scales
 * against the chunk-wide maximum.
 */
package com.talsatix.desktop.transcribe.engine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// ---------------------------------------------------------------------------
// Log-mel front-end (Whisper): 16kHz -> 30s pad/trim -> STFT(400/160) ->
// Slaney mel(80, 0..8000) -> log10 -> clamp(max-8) -> (+4)/4.
// Layout: [n_mels, 3000], row = mel band.
// ---------------------------------------------------------------------------

internal class MelFilters {
    private val nFft = 400
    private val hop = 160
    /**
     * 201 is nFft/2 + 1: the bins from 0 Hz up to the 8000 Hz Nyquist frequency.
     */
    private val bins = 201
    // Hann window + DFT twiddle tables.
    private val win: FloatArray
    private val cosT: FloatArray
    private val sinT: FloatArray
    private val fb: Array<FloatArray> // [80][201] Slaney mel filterbank

    init {
        win = FloatArray(nFft) { (0.5 - 0.5 * cos(2.0 * PI * it / nFft)).toFloat() }
        cosT = FloatArray(nFft) { cos(2.0 * PI * it / nFft).toFloat() }
        sinT = FloatArray(nFft) { sin(2.0 * PI * it / nFft).toFloat() }
        fun hzToMel(f: Double): Double =
            if (f >= 1000.0) 15.0 + ln(f / 1000.0) / (ln(6.4) / 27.0) else f / (200.0 / 3.0)
        fun melToHz(m: Double): Double =
            if (m >= 15.0) 1000.0 * exp(m * (ln(6.4) / 27.0) - 15.0 * (ln(6.4) / 27.0)) else m * (200.0 / 3.0)
        // 82 edges give 80 triangles that share neighbours, and each triangle needs a lower edge,
        // a centre and an upper edge.
        val pts = DoubleArray(82) {
            val mel = hzToMel(0.0) + (hzToMel(8000.0) - hzToMel(0.0)) * it / 81
            melToHz(mel)
        }
        // Bins are 40 Hz apart, so bin 25 is 1000 Hz and bin 200 is 8000 Hz.
        val fft = DoubleArray(bins) { it * 16000.0 / nFft }
        fb = Array(80) { m ->
            val lo = pts[m]; val c = pts[m + 1]; val hi = pts[m + 2]
            FloatArray(bins) { k ->
                val f = fft[k]
                // The weight rises linearly to 1 at c and falls to 0 at hi; the max with 0 zeroes
                // bins outside the triangle.
                val w = max(0.0, min((f - lo) / (c - lo), (hi - f) / (hi - c)))
                (w * 2.0 / (hi - lo)).toFloat() // Slaney area norm
            }
        }
    }

    fun logMel(chunk: FloatArray): FloatArray {
        // reflect pad 200 each side, then frames as sliding windows
        val n = 480000
        val x = FloatArray(n + 2 * (nFft / 2))
        val sig = chunk.copyOf(n)
        for (i in 0 until nFft / 2) {
            val ring = nFft / 2
            // The reflection skips the edge sample, so x[199] = sig[1] and x[0] = sig[200].
            x[ring - 1 - i] = sig[i + 1]
            x[ring + n + i] = sig[n - 2 - i]
        }
        System.arraycopy(sig, 0, x, nFft / 2, n)
        // The padded length is 480400, and the last frame starts at 479840, so it ends at 480240
        // and stays in range.
        val frames = 3000
        val outT = FloatArray(80 * frames)
        val power = FloatArray(bins)
        val seg = FloatArray(nFft)
        var mx = -1e30f
        for (t in 0 until frames) {
            val o = t * hop
            for (i in 0 until nFft) seg[i] = x[o + i] * win[i]
            // x[k] = sum_i seg[i] * exp(-j 2*pi*k*i/N); the table index is
            // k*i mod N, advanced by k per sample
            for (k in 0 until bins) {
                var re = 0f; var im = 0f
                var idx = 0
                for (i in 0 until nFft) {
                    re += seg[i] * cosT[idx]
                    im -= seg[i] * sinT[idx]
                    idx += k
                    // idx is below 400 before the step and k is at most 200, so one modulo brings
                    // it back into range.
                    if (idx >= nFft) idx %= nFft
                }
                power[k] = re * re + im * im
            }
            for (m in 0 until 80) {
                var s = 0f
                val f = fb[m]
                for (k in 0 until bins) s += f[k] * power[k]
                // The 1e-10 floor keeps silent bands finite at -10.
                val v = log10(max(s, 1e-10f))
                outT[m * frames + t] = v
                if (v > mx) mx = v
            }
        }
        // Values lower than 8 below the loudest are raised to that floor. For example, a max of 2
        // gives a floor of -6, which maps to -0.5, while the max maps to 1.5.
        mx -= 8f
        val n2 = outT.size
        for (i in 0 until n2) {
            val v = max(outT[i], mx)
            outT[i] = (v + 4f) / 4f
        }
        return outT
    }
}
