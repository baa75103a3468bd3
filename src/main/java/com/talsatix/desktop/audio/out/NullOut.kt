package com.talsatix.desktop.audio.out

import java.util.concurrent.atomic.AtomicLong

/**
 * Discards samples and counts completed writes as played. In [realtime] mode [write] paces
 * itself against the wall clock at [Pcm.RATE].
 */
class NullOut(private val realtime: Boolean = false) : AudioOut {
    private val played = AtomicLong(0)
    private val gate = Object()
    @Volatile private var paused = false
    @Volatile private var epoch = 0
    @Volatile private var closed = false

    private var t0 = 0L
    private var scheduledFrames = 0L // frames scheduled since open/flush (realtime mode)

    override val framesPlayed: Long get() = played.get()
    override var underruns: Int = 0
        private set
    override var latencyFrames: Int = 0
        private set
    override val isPaused: Boolean get() = paused

    override fun open(): String {
        t0 = System.nanoTime()
        return "none"
    }

    override fun write(pcm: FloatArray, frames: Int) {
        val e = epoch
        // Paused: hold the block until resume, flush or close.
        synchronized(gate) { while (paused && !closed && epoch == e) gate.wait(50) }
        if (closed || epoch != e) return
        // Sleep until the block is due, allowing writes to run up to 250 ms ahead.
        if (realtime) {
            scheduledFrames += frames
            // Example: 48,000 scheduled frames fall due one second after t0.
            val dueNs = t0 + scheduledFrames * 1_000_000_000L / Pcm.RATE
            while (!closed && epoch == e) {
                val left = dueNs - System.nanoTime() - 250_000_000L
                if (left <= 0) break
                // Sleeps at most 25 ms so a flush or close is seen quickly. The +1 rounds the
                // millisecond division up.
                Thread.sleep(minOf(25L, left / 1_000_000 + 1))
            }
            if (closed || epoch != e) return
        }
        // Only completed writes count: a flush or close mid-sleep abandons the block.
        played.addAndGet(frames.toLong())
    }
    /**
     * No notify is needed, because a write only waits while paused.
     */
    override fun pause() { paused = true }
    override fun resume() {
        synchronized(gate) {
            paused = false
            // Shift the schedule past the pause so the next block is not treated as overdue.
            t0 = System.nanoTime() - scheduledFrames * 1_000_000_000L / Pcm.RATE
            gate.notifyAll()
        }
    }
    override fun flush() {
        synchronized(gate) {
            epoch++
            scheduledFrames = 0L
            t0 = System.nanoTime()
            // Wake a held block so it observes the new epoch.
            gate.notifyAll()
        }
    }
    override fun close() { synchronized(gate) { closed = true; gate.notifyAll() } }
}
