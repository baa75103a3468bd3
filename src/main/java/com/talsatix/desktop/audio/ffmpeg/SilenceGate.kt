/*
 * process slices input into BLOCK-frame blocks and keeps any partial block in carry until the next
 * call. block sorts each block by loudness, emitting loud ones and queuing quiet ones in held;
 * endRun releases the queue when sound returns. Buffers cycle between held and pool. The sink may
 * get internal arrays that are reused, so it must consume them before returning. flush emits what
 * is buffered at end of input, and reset discards it.
 */
package com.talsatix.desktop.audio.ffmpeg

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

// Cuts long runs of silence out of interleaved stereo PCM, keeping a short faded tail on each side.
internal class SilenceGate {

    /**
     * Partial block left over from the previous process call; carried counts its frames.
     */
    private val carry = FloatArray(BLOCK * 2)

    private val scratch = FloatArray(BLOCK * 2)

    private var carried = 0

    private var run = 0

    /**
     * Set once a run reaches MIN_RUN_BLOCKS; from then on held stays at KEEP_BLOCKS blocks.
     */
    private var dropping = false

    private var runDropped = 0L

    /**
     * Running total across runs; reset does not zero it, and it is volatile so another thread can
     * read it.
     */
    @Volatile var droppedFrames = 0L
        private set

    fun reset() {
        carried = 0
        run = 0
        dropping = false
        runDropped = 0
        // Held blocks go back to the pool without being emitted, so queued silence is discarded.
        while (held.isNotEmpty()) pool.addLast(held.removeFirst())
    }

    fun process(pcm: FloatArray, frames: Int, sink: Sink) {
        var i = 0
        if (carried > 0) {
            val take = min(BLOCK - carried, frames)
            System.arraycopy(pcm, 0, carry, carried * 2, take * 2)
            carried += take
            i = take
            // Still short of a whole block, so nothing is emitted until more input arrives.
            if (carried < BLOCK) return
            block(carry, 0, sink)
            carried = 0
        }
        while (frames - i >= BLOCK) {
            block(pcm, i, sink)
            i += BLOCK
        }
        val rest = frames - i
        if (rest > 0) {
            System.arraycopy(pcm, i * 2, carry, 0, rest * 2)
            carried = rest
        }
    }

    
    fun flush(sink: Sink) {
        endRun(sink)
        // A trailing partial block is emitted as is, without the quiet test.
        if (carried > 0) {
            sink.frames(carry, carried)
            carried = 0
        }
    }

    interface Sink {
        fun frames(pcm: FloatArray, frames: Int)

        fun skipped(frames: Long)
    }

    private fun block(src: FloatArray, at: Int, sink: Sink) {
        if (!quiet(src, at)) {
            endRun(sink)
            // A block at index 0 is passed without copying; otherwise scratch gives the sink a
            // block starting at 0.
            if (at == 0) sink.frames(src, BLOCK)
            else {
                System.arraycopy(src, at * 2, scratch, 0, BLOCK * 2)
                sink.frames(scratch, BLOCK)
            }
            return
        }
        run++
        val b = pool.removeLastOrNull() ?: FloatArray(BLOCK * 2)
        System.arraycopy(src, at * 2, b, 0, BLOCK * 2)
        held.addLast(b)
        if (dropping) {
            // While dropping, held is a window of the newest KEEP_BLOCKS blocks, and each older
            // one counts as dropped.
            if (held.size > KEEP_BLOCKS) {
                pool.addLast(held.removeFirst())
                droppedFrames += BLOCK
                runDropped += BLOCK
            }
        } else if (run == MIN_RUN_BLOCKS) {
            dropping = true
            for (n in 0 until KEEP_BLOCKS) {
                val b0 = held.removeFirst()
                if (n == KEEP_BLOCKS - 1) fade(b0, 0, FADE, out = true)
                sink.frames(b0, BLOCK)
                pool.addLast(b0)
            }
            val drop = held.size - KEEP_BLOCKS
            repeat(drop) { pool.addLast(held.removeFirst()) }
            droppedFrames += drop.toLong() * BLOCK
            runDropped += drop.toLong() * BLOCK
        }
    }

    private fun endRun(sink: Sink) {
        if (held.isEmpty() && !dropping) {
            run = 0
            return
        }
        // skipped is reported before the held blocks go out, and the first of them fades in.
        if (dropping) {
            sink.skipped(runDropped)
            fade(held.first(), 0, FADE, out = false)
        }
        // A run that never reached MIN_RUN_BLOCKS comes out whole and unchanged, only delayed.
        while (held.isNotEmpty()) {
            val kept = held.removeFirst()
            sink.frames(kept, BLOCK)
            pool.addLast(kept)
        }
        run = 0
        dropping = false
        runDropped = 0L
    }

    // RMS of the louder channel below THRESHOLD.
    private fun quiet(src: FloatArray, at: Int): Boolean {
        var l = 0.0
        var r = 0.0
        val end = (at + BLOCK) * 2
        var i = at * 2
        while (i < end) {
            val a = src[i].toDouble()
            val b = src[i + 1].toDouble()
            l += a * a
            r += b * b
            i += 2
        }
        // The louder channel decides, so one loud channel keeps the block; THRESHOLD is about
        // 0.00316 of full scale.
        return sqrt(max(l, r) / BLOCK) < THRESHOLD
    }

    private fun fade(b: FloatArray, at: Int, frames: Int, out: Boolean) {
        for (i in 0 until frames) {
            // With FADE 240, a fade-out scales frames from 239/240 down to 0 at the last frame; a
            // fade-in goes from 1/240 up to 1.
            val g = if (out) 1f - (i + 1f) / frames else (i + 1f) / frames
            // A fade-out always covers the block's last frames and ignores at.
            val k = if (out) BLOCK - frames + i else at + i
            b[k * 2] *= g
            b[k * 2 + 1] *= g
        }
    }

    /**
     * held queues quiet blocks in order; pool keeps spare buffers for reuse.
     */
    private val held = ArrayDeque<FloatArray>()
    private val pool = ArrayDeque<FloatArray>()

    companion object {
        const val BLOCK = 480

        const val MIN_RUN_BLOCKS = 50

        const val KEEP_BLOCKS = 15

        const val FADE = BLOCK / 2

        // -50 dBFS
        val THRESHOLD = 10.0.pow(-2.5)
    }
}
