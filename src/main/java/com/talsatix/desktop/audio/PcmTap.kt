package com.talsatix.desktop.audio

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Mono PCM ring (L+R averaged) of the played output. [push] only writes while at least one
 * consumer is attached; [read] copies out the newest frames.
 */
class PcmTap(private val ringFrames: Int = 48000) {
    private val ring = FloatArray(ringFrames)
    private val written = AtomicLong(0)

    private val consumers = AtomicInteger(0)
    fun attach() { consumers.incrementAndGet() }
    /**
     * Clamped at 0, so an extra detach can't make the count negative.
     */
    fun detach() { consumers.updateAndGet { maxOf(0, it - 1) } }
    val consumerCount: Int get() = consumers.get()

    @Volatile var lagFrames: Int = 0

    /** Time of the last [push], from System.nanoTime(). */
    @Volatile var lastPushNs: Long = 0L
        private set

    /** Interleaved stereo in, mono into the ring; skipped while nobody is attached. */
    fun push(pcm: FloatArray, frames: Int) {
        // Frames dropped here are not counted, so totalFrames only advances while a consumer is
        // attached.
        if (consumers.get() == 0) return
        var w = (written.get() % ringFrames).toInt()
        for (i in 0 until frames) {
            // pcm must hold at least 2 * frames interleaved samples.
            ring[w] = (pcm[2 * i] + pcm[2 * i + 1]) * 0.5f
            if (++w == ringFrames) w = 0
        }
        written.addAndGet(frames.toLong())
        lastPushNs = System.nanoTime()
    }

    val totalFrames: Long get() = written.get()
    fun read(dst: FloatArray, skipNewest: Int = 0): Int {
        val end = (written.get() - skipNewest.coerceAtLeast(0)).coerceAtLeast(0L)
        // Example: written 1000, skipNewest 200, dst.size 512 gives end 800 and n 512, copying
        // frames 288..799 oldest first.
        val n = minOf(dst.size.toLong(), minOf(ringFrames.toLong() - skipNewest.coerceAtLeast(0), end))
            .coerceAtLeast(0L).toInt()
        val start = end - n
        for (k in 0 until n) dst[k] = ring[((start + k) % ringFrames).toInt()]
        return n
    }
}
