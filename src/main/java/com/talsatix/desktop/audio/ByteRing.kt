package com.talsatix.desktop.audio

import com.talsatix.desktop.audio.http.CancelToken
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Byte ring between a producer that writes fetched bytes and a reader that pulls them.
 *
 * Positions are monotonic absolute stream byte offsets (`rpos`/`wpos`); jumps that still fall inside
 * the buffered window move `rpos` without discarding buffered bytes.
 */
class ByteRing(val capacity: Int) {
    /**
     * Slot for stream offset p is buf[p % capacity]. The writer never runs more than capacity
     * bytes ahead of rpos, so wpos - rpos always fits in an Int.
     */
    private val buf = ByteArray(capacity)
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private var rpos = 0L   // absolute stream offset the next read() returns
    private var wpos = 0L   // absolute stream offset the next write() appends to
    private var origin = 0L // absolute stream offset when this buffer started
    private var gen = 0
    private var finished = false
    private var closed = false

    /** Ordered queue of absolute end positions (segment boundaries), added by markBoundary().
     *  read() never serves bytes past the first one. */
    private val boundaries = ArrayDeque<Long>()

    init { require(capacity > 0) }

    val generation: Int get() = lock.withLock { gen }
    fun endPos(): Long = lock.withLock { wpos }
    fun readPos(): Long = lock.withLock { rpos }
    fun available(): Int = lock.withLock { (wpos - rpos).toInt() }

    /**
     * Producer appends, backpressuring when full. Returns false (data dropped) if the ring is closed,
     * [cancel] fired, or the generation changed mid-way.
     * [expectGen]: if not [ANY_GENERATION], a generation mismatch aborts so a stale write can't land
     * in a re-anchored buffer.
     */
    fun write(b: ByteArray, off: Int, len: Int, cancel: CancelToken, expectGen: Int = ANY_GENERATION): Boolean {
        var done = 0
        lock.withLock {
            while (done < len) {
                // Bytes copied before a false return stay in the ring, so a false result can still
                // follow a partial write.
                if (closed || cancel.cancelled) return false
                if (expectGen != ANY_GENERATION && expectGen != gen) return false
                val free = capacity - (wpos - rpos).toInt()
                // The timed wait lets closed, cancel and generation changes be rechecked even when
                // no reader signals.
                if (free == 0) { changed.await(50, TimeUnit.MILLISECONDS); continue }
                val n = minOf(free, len - done)
                copyIn(b, off + done, n)
                done += n
                changed.signalAll()
            }
        }
        return true
    }

    private fun copyIn(src: ByteArray, off: Int, n: Int) {
        // Example: capacity 8, wpos 14, n 5 gives start 6 and first 2, so the remaining 3 bytes
        // wrap to index 0.
        val start = (wpos % capacity).toInt()
        val first = minOf(n, capacity - start)
        src.copyInto(buf, start, off, off + first)
        if (first < n) src.copyInto(buf, 0, off + first, off + n)
        wpos += n
    }

    /**
     * Reader pulls up to [len] bytes into [b], waiting up to [waitMs] for data. Returns the count
     * copied; 0 if nothing is buffered yet or the read position is at a boundary; -1 when closed, or
     * when the producer finished and the ring is drained.
     */
    fun read(b: ByteArray, off: Int, len: Int, waitMs: Long): Int {
        var nanos = TimeUnit.MILLISECONDS.toNanos(waitMs)
        lock.withLock {
            while (!closed) {
                // Segment boundary: stop short of it rather than serving bytes past it.
                val next = boundaries.firstOrNull()
                var avail = (wpos - rpos).toInt()
                // Boundaries behind rpos are ignored. Example: rpos 100, wpos 300, boundary 150
                // gives avail 50.
                if (next != null && next >= rpos) avail = minOf(avail.toLong(), next - rpos).toInt()
                if (avail > 0) {
                    val n = minOf(avail, len)
                    val start = (rpos % capacity).toInt()
                    val first = minOf(n, capacity - start)
                    buf.copyInto(b, off, start, start + first)
                    if (first < n) buf.copyInto(b, off + first, 0, n - first)
                    rpos += n
                    changed.signalAll()
                    return n
                }
                // This check comes before the boundary check, so a drained and finished ring
                // returns -1 even if a boundary sits at rpos.
                if (finished && wpos == rpos) return -1 // end of stream
                if (next != null && next == rpos) return 0 // at a boundary
                // With waitMs 0 this is a non-blocking poll.
                if (nanos <= 0L) return 0
                nanos = changed.awaitNanos(nanos)
            }
            return -1
        }
    }

    /** Producer marks the current write position as a segment boundary. */
    fun markBoundary() = lock.withLock { boundaries.addLast(wpos); changed.signalAll(); Unit }

    /** Non-consuming check: is the first boundary at the read position? */
    fun atBoundary(): Boolean = lock.withLock { boundaries.firstOrNull()?.let { it == rpos } ?: false }

    /** Is the first boundary at the read position? Consumes it. */
    fun passBoundary(): Boolean = lock.withLock {
        val b = boundaries.firstOrNull()
        if (b != null && b == rpos) { boundaries.removeFirst(); changed.signalAll(); true }
        else false
    }

    fun skip(n: Long): Boolean = lock.withLock {
        // Only buffered bytes can be skipped. Boundaries passed over are dropped.
        if (n < 0 || n > wpos - rpos) return false
        rpos += n
        prune()
        changed.signalAll()
        true
    }

    fun bufferedWindow(): LongRange = lock.withLock { windowLocked() }

    private fun windowLocked(): LongRange {
        // Bytes older than wpos - capacity have been overwritten. After reset, nothing before
        // origin is valid.
        return maxOf(origin, wpos - capacity)..wpos
    }

    private fun prune() {
        while (boundaries.isNotEmpty() && boundaries.first() < rpos) {
            boundaries.removeFirst()
        }
    }

    /**
     * A backward move stays inside the window, so wpos - rpos never exceeds capacity. Boundaries
     * already pruned are not restored.
     */
    fun moveTo(offset: Long): Boolean = lock.withLock {
        val window = windowLocked()
        if (offset < window.first || offset > window.last) return false
        rpos = offset
        prune()
        changed.signalAll()
        true
    }

    /** Re-anchor at [offset] for a new generation. Erases the buffered window and boundaries. */
    fun reset(offset: Long) = lock.withLock { rpos = offset; wpos = offset; origin = offset; gen++; finished = false; boundaries.clear(); changed.signalAll() }

    fun finish() = lock.withLock { finished = true; changed.signalAll(); Unit }
    fun close() = lock.withLock { closed = true; changed.signalAll(); Unit }

    companion object { const val ANY_GENERATION = -1 }
}
