package com.talsatix.desktop.audio.spectrum

import com.talsatix.desktop.audio.PcmTap
import com.talsatix.desktop.platform.OcLog
import com.talsatix.shared.player.RingSpectrum
import kotlin.math.PI

/**
 * 250 ms without a push counts as stale.
 */
private const val STALE_NS = 250_000_000L
private const val RATE = 48000

/**
 * [RingSpectrum] driven by the live JVM capture window: reads the most
 * recent [FFT_SIZE] frames behind output, windows them (Hann), FFTs,
 * and folds to [BANDS] log bands. Silent/stale windows read as zero instead
 * of leaving a frozen bar spectrum.
 */
class PcmSpectrum(
    private val tap: PcmTap,
    private val nanoTime: () -> Long = System::nanoTime,
) : RingSpectrum {
    private val fft = Fft(FFT_SIZE)
    private val window = FloatArray(FFT_SIZE) {
        (0.5 - 0.5 * kotlin.math.cos(2.0 * PI * it / FFT_SIZE)).toFloat()
    }
    private val re = FloatArray(FFT_SIZE)
    private val im = FloatArray(FFT_SIZE)
    private val mags = FloatArray(FFT_SIZE / 2)
    /**
     * Edges are computed once for RATE, so bins map to frequencies only at 48 kHz.
     */
    private val edges = bandEdges(RATE)
    private val bands = FloatArray(BANDS)
    private val db = FloatArray(BANDS)
    private val gain = RingGain()
    private var on = false

    override fun start() {
        // The guard keeps attach and detach paired, so repeated start or stop calls do nothing.
        if (on) return
        on = true
        // Start the level tracker fresh.
        gain.reset()
        tap.attach()
        OcLog.line("audio", "spectrum on")
    }

    override fun stop() {
        if (!on) return
        on = false
        tap.detach()
        OcLog.line("audio", "spectrum off")
    }

    override fun read(dst: FloatArray, nowMs: Long): Boolean {
        // No frame inside the staleness window (nothing playing / tap
        // idle) → silence, not the last window bar-for-bar forever.
        val fresh = tap.totalFrames != 0L &&
            nanoTime() - tap.lastPushNs <= STALE_NS
        // A read shorter than FFT_SIZE frames is treated as no data, not as a partial window.
        val got = fresh && tap.read(re, tap.lagFrames) >= FFT_SIZE
        if (!got) {
            // Clears both mirrored halves, BANDS*2 ticks.
            dst.fill(0f, 0, BANDS * 2)
            return false
        }
        for (i in 0 until FFT_SIZE) {
            re[i] *= window[i]
            // The FFT runs in place, so im still holds the last frame's output and must be zeroed.
            im[i] = 0f
        }
        fft.magnitudes(re, im, mags)
        bandDb(mags, edges, db)
        gain.apply(db, bands, nowMs)
        mirror(bands, dst)
        return true
    }
}
