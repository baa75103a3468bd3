/*
 * Maps output frames already played to a media position in milliseconds across speed changes and
 * skips. wrote opens a segment on each speed change or after a skip, skipped moves the media end
 * forward, and positionAt interpolates inside the segment holding the played frame. Each method
 * takes the same lock, so writing and querying can run on different threads.
 */
package com.talsatix.desktop.audio.ffmpeg

internal class TempoClock {

    private val lock = Any()

    private val segs = ArrayList<Seg>()
    private var baseMs = 0L
    private var baseOut = 0L
    private var writtenOut = 0L
    private var endMs = 0.0
    private var split = false

    fun reset(mediaMs: Long, outFrame: Long) {
        synchronized(lock) {
            segs.clear()
            baseMs = mediaMs
            baseOut = outFrame
            writtenOut = outFrame
            endMs = mediaMs.toDouble()
            split = false
        }
    }

    fun wrote(frames: Int, speed: Float) {
        synchronized(lock) {
            if (frames <= 0) return@synchronized
            if (segs.isEmpty() || segs.last().speed != speed || split) {
                segs.add(Seg(writtenOut, endMs, speed))
            }
            split = false
            writtenOut += frames
            // Each output frame covers speed media frames at 48,000 per second; 480 frames at 1.5
            // add 15 ms.
            endMs += frames * 1000.0 * speed / 48000
        }
    }

    fun skipped(mediaMs: Long) {
        synchronized(lock) {
            if (mediaMs <= 0L) return@synchronized
            endMs += mediaMs
            // Before any write a skip only moves the start; otherwise the next write opens a
            // segment at the jumped position.
            if (segs.isEmpty()) baseMs += mediaMs else split = true
        }
    }

    fun positionAt(playedFrames: Long): Long = synchronized(lock) {
        val p = playedFrames.coerceAtLeast(baseOut)
        if (segs.isEmpty()) return@synchronized baseMs
        var i = 0
        // Segments before the one holding p are removed, so played frame counts passed in must not
        // go backwards.
        while (i + 1 < segs.size && segs[i + 1].startOut <= p) i++
        if (i > 0) segs.subList(0, i).clear()
        val s = segs[0]
        // Clamping to writtenOut keeps the position from running ahead of written audio; 1e-6
        // stops 9.9999999 truncating to 9.
        val frames = minOf(p, writtenOut) - s.startOut
        (s.startMs + frames * 1000.0 * s.speed / 48000 + 1e-6).toLong()
    }

    private class Seg(val startOut: Long, val startMs: Double, val speed: Float)
}
