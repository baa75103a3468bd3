package com.talsatix.desktop.audio.http

import com.talsatix.desktop.audio.ByteRing
import com.talsatix.desktop.platform.OcLog
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.StreamErrorFacts
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Seekable [ByteSource] over HTTP(S) range requests: a background thread fills
 * a ring window by window; a seek moves within the ring, discards a short way
 * forward, or restarts the fill at the new offset.
 */
class RangeByteSource(
    private val url: SafeMediaUrl,
    private val onFailure: (StreamErrorFacts) -> Unit,
    ringCapacity: Int = 2 * 1024 * 1024,
    private val windowBytes: Int = 512 * 1024,
    private val timeouts: Timeouts = Timeouts(),
    private val forwardDiscardMax: Long = 1024 * 1024,
    fillLimit: Long = Long.MAX_VALUE,
) : ByteSource {

    private val ring = ByteRing(ringCapacity)
    private val pool = ConnectionPool()

    /** Fill ceiling in absolute stream bytes. */
    @Volatile
    private var limit = fillLimit
    private val wake = Object()
    private val sizeKnown = CountDownLatch(1)

    @Volatile
    private var current = CancelToken()
    @Volatile
    private var closed = false
    @Volatile
    private var failure: IOException? = null
    @Volatile
    private var totalSize: Long = -1

    /** URL open calls issued, including retries from the original url. */
    @Volatile
    var requests = 0
        private set

    override val size: Long
        get() {
            // Blocks until the first response or a failure, for at most connect plus twice read
            // time (24,000 ms by default). Still -1 on timeout or unknown length.
            sizeKnown.await(timeouts.connectMs + 2L * timeouts.readMs, TimeUnit.MILLISECONDS)
            return totalSize
        }

    private var thread: Thread? = null

    override fun start() {
        val t = Thread({ run() }, "oc-audio-net")
        t.isDaemon = true
        t.priority = Thread.NORM_PRIORITY
        thread = t
        t.start()
    }

    private fun run() {
        var source = url
        try {
            while (!closed) {
                // Snapshot the generation before the window. A seek in between makes this window's
                // writes and errors stale.
                val gen = ring.generation
                val from = ring.endPos()
                val have = totalSize
                if (have >= 0 && from >= have) {
                    // At the known end: finish the ring so the reader sees end of stream, then
                    // park until a seek.
                    ring.finish()
                    waitForRestart(gen)
                    continue
                }
                if (from >= limit) {
                    // Over the fill ceiling: park until it is lifted, a seek
                    // restarts the fill, or the source closes.
                    waitForLift(gen)
                    continue
                }
                val token = CancelToken()
                current = token
                // The token is published before this check, so a close racing this point still
                // cancels the new window.
                if (closed) token.cancel()
                val room = min(windowBytes.toLong(), limit - from)
                // Example: from=1,000,000 with a known size of 1,200,000 gives want=200,000
                // instead of the 524,288 window.
                val want = if (have >= 0) min(room, have - from) else room
                try {
                    val response = openWindow(source, from, want, token)
                    // Later windows go straight to the redirect target.
                    source = response.finalUrl
                    transfer(response, from, want, gen, token)
                } catch (e: IOException) {
                    // Errors after close come from cancellation and are not reported.
                    if (closed) return
                    // After a seek the error belongs to the abandoned window;
                    // only a failure in the current generation is fatal.
                    if (ring.generation == gen) throw e
                }
            }
        } catch (e: Throwable) {
            if (closed) return
            val error = (e as? IOException) ?: IOException("net thread failed")
            failure = error
            OcLog.line("net", "range failed kind=${e.javaClass.simpleName}")
            onFailure(MediaHttp.factsOf(e))
            // Release callers blocked in size, even without a known length.
            sizeKnown.countDown()
            // Wake the reader so its next read reports the failure.
            ring.finish()
        }
    }

    /** One positioned GET for the window `[from, from + want)`. */
    private fun openWindow(
        source: SafeMediaUrl,
        from: Long,
        want: Long,
        token: CancelToken,
    ): MediaResponse {
        // The range end is inclusive: from=0, want=524,288 asks for bytes 0-524,287.
        val request = MediaRequest(range = LongRange(from, from + want - 1), keepAlive = true)
        requests++
        return try {
            MediaHttp.open(source, request, token, pool, timeouts)
        } catch (e: HttpStatusException) {
            // A redirect target that is gone may be stale: retry once from
            // the original url.
            if (source != url && e.status in setOf(403, 404, 410)) {
                OcLog.line("net", "range cached target failed status=${e.status}; retrying from the original url")
                requests++
                MediaHttp.open(url, request, token, pool, timeouts)
            } else {
                throw e
            }
        }
    }

    /**
     * Fill the ring from one ranged response. When the server ignores the
     * Range header and answers 200, the bytes before [from] are discarded,
     * up to [forwardDiscardMax].
     */
    private fun transfer(
        response: MediaResponse,
        from: Long,
        want: Long,
        gen: Int,
        token: CancelToken,
    ) {
        var left = want
        try {
            // The first known size wins; later responses never overwrite it.
            if (response.totalSize >= 0 && totalSize < 0) totalSize = response.totalSize
            // Counted down even when the size is unknown, so size stops waiting.
            sizeKnown.countDown()
            OcLog.line(
                "net",
                "range open status=${response.status} from=$from want=$want size=$totalSize " +
                    "connectMs=${response.connectMs} headersMs=${response.headersMs}",
            )
            val buf = ByteArray(16 * 1024)
            // A 200 body starts at byte 0, so the bytes before from must be skipped.
            if (response.status == 200 && from > 0) {
                if (from > forwardDiscardMax) {
                    // Too far to discard: fail this window.
                    throw IOException("server ignores Range")
                }
                var skip = from
                while (skip > 0) {
                    val n = response.body.read(buf, 0, min(buf.size.toLong(), skip).toInt())
                    if (n < 0) throw EOFException("body ended before the range start")
                    skip -= n
                }
            }
            if (response.status == 200 && response.contentLength >= 0) {
                // On a 200, contentLength counts from byte 0, so at most contentLength - from
                // bytes remain.
                left = min(left, response.contentLength - from)
            }
            var transferred = 0L
            while (left > 0) {
                val n = response.body.read(buf, 0, min(buf.size.toLong(), left).toInt())
                if (n < 0) break
                // A false write means the window was abandoned. Unless closed, the throw ends it
                // and run decides by generation whether it is fatal.
                if (!ring.write(buf, 0, n, token, gen)) {
                    if (closed) return
                    throw IOException("window abandoned")
                }
                transferred += n
                left -= n
            }
            if (transferred == 0L && left > 0) throw EOFException("empty range body")
            // A body that ends early with no known size fixes the size at its end, so the next
            // loop finishes the ring.
            if (left > 0 && totalSize < 0) totalSize = from + transferred
        } finally {
            response.close()
        }
    }

    /** Raise the fill ceiling and wake a fill parked above the old one. */
    fun lift() {
        limit = Long.MAX_VALUE
        synchronized(wake) { wake.notifyAll() }
    }

    /** Park the fill until the ceiling lifts, the session restarts, or close. */
    private fun waitForLift(gen: Int) {
        // Snapshot the ceiling; any change to it, not only a lift, ends the wait.
        val seen = limit
        synchronized(wake) {
            while (!closed && ring.generation == gen && limit == seen) wake.wait(100)
        }
    }

    /** Park the fill after the last window until a seek restarts it. */
    private fun waitForRestart(gen: Int) {
        synchronized(wake) {
            while (!closed && ring.generation == gen) wake.wait(100)
        }
    }

    override fun read(b: ByteArray, off: Int, len: Int, waitMs: Long): Int {
        if (closed) throw StreamClosedException()
        val n = ring.read(b, off, len, waitMs)
        if (n == -1) {
            if (closed) throw StreamClosedException()
            failure?.let { throw it }
        }
        return n
    }

    override fun seek(offset: Long): Long {
        if (closed) throw StreamClosedException()
        if (offset < 0) return -1
        // A target still inside the ring needs no network request.
        if (ring.moveTo(offset)) return offset
        // Past the known end of the resource is unseekable.
        val have = size
        if (have >= 0 && offset > have) return -1
        // A small forward skip is served by reading up to the offset
        // instead of restarting the fill.
        val end = ring.endPos()
        if (offset > end && offset - end <= forwardDiscardMax) {
            if (discardTo(offset)) return offset
        }
        restartAt(offset)
        return offset
    }

    /** Read and drop bytes up to [offset]; `true` only when exactly there. */
    private fun discardTo(offset: Long): Boolean {
        val buf = ByteArray(16 * 1024)
        var lastProgress = System.nanoTime()
        while (true) {
            val pos = ring.readPos()
            // A read position past the offset cannot step back, so it counts as a miss.
            if (pos >= offset) return pos == offset
            val want = min(buf.size.toLong(), offset - pos).toInt()
            val n = ring.read(buf, 0, want, 100)
            if (closed) throw StreamClosedException()
            if (n > 0) {
                lastProgress = System.nanoTime()
                continue
            }
            // End of stream without a failure: give up here and let seek restart the fill.
            if (n == -1) return failure?.let { throw it } ?: false
            // Bounded by stall time, not distance: give up once no byte
            // arrived for readMs.
            if (System.nanoTime() - lastProgress > timeouts.readMs * 1_000_000L) return false
        }
    }

    /** Abandon the window at the old position and start one at [offset]. */
    private fun restartAt(offset: Long) {
        // Reset before cancel, so the cancelled window's error is judged stale by the generation
        // check in run.
        ring.reset(offset)
        current.cancel()
        synchronized(wake) { wake.notifyAll() }
    }

    fun buffered(): Int = ring.available()

    fun bufferedEnd(): Long = ring.endPos()

    /** `true` if the fill thread actually died within [ms]. */
    fun awaitStopped(ms: Long): Boolean {
        val t = thread ?: return true
        t.join(ms)
        return !t.isAlive
    }

    override fun close() {
        // Set first, so errors caused by the cancellation below are dropped silently.
        closed = true
        current.cancel()
        ring.close()
        pool.close()
        synchronized(wake) { wake.notifyAll() }
    }
}
