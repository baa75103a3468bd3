package com.talsatix.desktop.audio.out

import com.talsatix.desktop.platform.OcLog
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

/**
 * [AudioOut] over Java Sound on the system default output. [write] fills a [SourceDataLine]
 * about [bufferMs] deep and blocks while it is full, which provides back-pressure.
 *
 * [lineOf] supplies the line for a format; by default the system default output line.
 */
class JavaSoundOut(
    private val bufferMs: Int = 250,
    private val lineOf: (AudioFormat) -> SourceDataLine = { fmt ->
        AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, fmt)) as SourceDataLine
    },
) : AudioOut {
    // Null until open() and after close().
    @Volatile private var line: SourceDataLine? = null
    private var bytes = ByteArray(0)
    private var started = false
    private var inUnderrun = false
    // Bytes written to the line; flush() rebases it by the discarded backlog.
    @Volatile private var writtenBytes = 0L
    @Volatile private var underrunCount = 0
    @Volatile private var bufferFrames = 0

    // Pause/flush/close gate: write() waits here while paused and bails once the epoch
    // changes (flush) or the sink is closed.
    private val gate = Object()
    @Volatile private var paused = false
    @Volatile private var epoch = 0
    @Volatile private var closed = false

    override val underruns: Int get() = underrunCount
    override val latencyFrames: Int get() = bufferFrames
    override val isPaused: Boolean get() = paused

    // Written frames minus what still sits queued in the line's buffer.
    override val framesPlayed: Long
        get() {
            val l = line ?: return writtenBytes / FRAME
            val queued = (l.bufferSize - l.available()).toLong()
            // Clamped because the line's queue can briefly exceed the rebased written count.
            return ((writtenBytes - queued) / FRAME).coerceAtLeast(0L)
        }

    override fun open(): String {
        val fmt = AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, Pcm.RATE.toFloat(), 16,
            Pcm.CHANNELS, FRAME, Pcm.RATE.toFloat(), false,
        )
        val l = lineOf(fmt)
        // Buffer is sized in bytes: 250 ms gives 250 * 48 = 12,000 frames, or 48,000 bytes. The
        // floor of 64 frames keeps a tiny bufferMs from opening an unusable line.
        l.open(fmt, (bufferMs * (Pcm.RATE / 1000)).coerceAtLeast(64) * FRAME)
        // Read back the granted size, since the line may choose a different one.
        bufferFrames = l.bufferSize / FRAME
        l.start()
        // Published only after start, so write() never sees an unstarted line.
        line = l
        return "(Java Sound default)"
    }

    override fun write(pcm: FloatArray, frames: Int) {
        val l = line ?: return
        // Capture the generation so a flush() during this call drops the rest of the block.
        val e = epoch
        val n = frames * Pcm.CHANNELS
        // The scratch buffer only grows and is reused across calls.
        if (bytes.size < n * 2) bytes = ByteArray(n * 2)
        // Convert to signed 16-bit little-endian.
        var j = 0
        for (i in 0 until n) {
            // Clamping before scaling keeps the int inside 16 bits. -1 maps to -32767, so -32768
            // is never produced.
            val s = (pcm[i].coerceIn(-1f, 1f) * 32767f).toInt()
            // Low byte first, matching the little-endian format from open().
            bytes[j++] = s.toByte()
            bytes[j++] = (s shr 8).toByte()
        }
        // Write the whole block; line.write blocks on a full buffer (back-pressure).
        var off = 0
        val total = n * 2
        while (off < total) {
            if (!awaitPlaying(e)) return
            // Count one underrun per dry stretch while the line is being filled.
            if (started) {
                // Dry means the buffer is empty or playback has caught up with everything written.
                val dry = l.available() >= l.bufferSize ||
                    writtenBytes / FRAME - l.longFramePosition <= 0
                if (dry && !inUnderrun) {
                    underrunCount++
                    inUnderrun = true
                    OcLog.line("audio", "underrun #$underrunCount")
                } else if (!dry) inUnderrun = false
            }
            val w = l.write(bytes, off, total - off)
            if (w > 0) {
                off += w
                writtenBytes += w
                started = true
            }
            // Re-checked after write because a flush or close can land while line.write is
            // blocked.
            if (epoch != e || closed) return // flushed or closed mid-block: drop the un-written tail.
            // Nothing written while playing: back off briefly instead of spinning.
            if (off < total && w <= 0 && !paused) synchronized(gate) { gate.wait(5) }
        }
    }

    // Blocks while paused; returns false once closed or flushed.
    private fun awaitPlaying(e: Int): Boolean {
        synchronized(gate) {
            while (paused && !closed && epoch == e) gate.wait(50)
        }
        return !closed && epoch == e
    }

    override fun pause() {
        synchronized(gate) {
            paused = true
        }
        // The flag is set first, so a write loop waits in awaitPlaying instead of retrying on a
        // stopped line.
        line?.stop()
    }

    override fun resume() {
        // The line starts before writers are released, so they never feed a stopped line.
        line?.start()
        synchronized(gate) {
            paused = false
            gate.notifyAll()
        }
    }

    override fun flush() {
        synchronized(gate) {
            epoch++
            gate.notifyAll()
        }
        val l = line ?: return
        // Drop the discarded backlog from the written count so framesPlayed stays put.
        val queued = (l.bufferSize - l.available()).toLong()
        writtenBytes = (writtenBytes - queued).coerceAtLeast(0)
        l.flush()
        // Not counted as starvation.
        inUnderrun = false // a discard is not starvation
        // Clearing started skips the dry check until the next write lands.
        started = false
    }

    override fun close() {
        synchronized(gate) {
            closed = true
            gate.notifyAll()
        }
        val l = line ?: return
        // Cleared before closing, so write() and framesPlayed stop using the line.
        line = null
        l.stop()
        l.flush()
        l.close()
    }

    private companion object {
        const val FRAME = 4 // S16LE stereo
    }
}
