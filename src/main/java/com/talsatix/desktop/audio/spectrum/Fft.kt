/*
 * Computes the magnitude spectrum of a power-of-two block with an in-place iterative radix-2 FFT.
 * The constructor builds the twiddle tables and the bit-reversal indices once. `magnitudes` first
 * reorders the input by bit reversal, then runs butterfly stages of doubling width, overwriting re
 * and im.
 */
package com.talsatix.desktop.audio.spectrum

import kotlin.math.PI
import kotlin.math.sqrt

/**
 * Iterative radix-2 Cooley-Tukey FFT. Twiddle table and bit-reversal
 * permutation are built once per size and reused every frame, so
 * [magnitudes] allocates nothing.
 */
class Fft(val n: Int) {
    init {
        require(n >= 2 && (n and (n - 1)) == 0) { "n must be a power of two" }
    }

    private val cosT = FloatArray(n / 2) { kotlin.math.cos(2.0 * PI * it / n).toFloat() }
    private val sinT = FloatArray(n / 2) { -kotlin.math.sin(2.0 * PI * it / n).toFloat() }

    private val rev = IntArray(n).also { r ->
        val bits = Integer.numberOfTrailingZeros(n)
        // For n = 8 (3 bits), index 1 (001) reverses to 0x80000000, which shifts down to 4 (100).
        for (i in 0 until n) r[i] = Integer.reverse(i) ushr (32 - bits)
    }

    /** In-place FFT of (re, im); writes N/2 bin magnitudes into [out]. */
    fun magnitudes(re: FloatArray, im: FloatArray, out: FloatArray) {
        for (i in 0 until n) {
            val j = rev[i]
            // Swapping only when j > i exchanges each pair once; a second swap would undo the
            // first.
            if (j > i) {
                var t = re[i]
                re[i] = re[j]; re[j] = t
                t = im[i]
                im[i] = im[j]; im[j] = t
            }
        }
        var h = 1
        while (h < n) {
            var i = 0
            while (i < n) {
                // At h = 1 the step is n/2, so only index 0 is used; at h = n/2 the step is 1 and
                // every entry is used.
                val step = n / (h * 2)
                for (j in 0 until h) {
                    val k = j * step
                    val cr = cosT[k]; val ci = sinT[k]
                    val a = i + j; val b = a + h
                    val tr = re[b] * cr - im[b] * ci
                    val ti = re[b] * ci + im[b] * cr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
                i += h * 2
            }
            h *= 2
        }
        // Only the bins below n/2 are written, so out needs at least n/2 entries.
        for (k in 0 until n / 2) out[k] = sqrt(re[k] * re[k] + im[k] * im[k])
    }
}
