package com.talsatix.desktop.audio.http

import com.talsatix.desktop.audio.ByteRing
import com.talsatix.desktop.platform.OcLog
import com.talsatix.shared.player.IcyDemuxer
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.StreamErrorFacts
import com.talsatix.shared.player.parseStreamTitle

import java.io.EOFException
import java.io.IOException

// === ByteSource over an in-flight HTTP GET, with ICY demux ===

/**
 * A [ByteSource] over an in-flight HTTP GET, with ICY demultiplexing.
 * [onTitle] fires (on the net thread) when an ICY metadata block carries a
 * `StreamTitle='...';`.
 * [seek] is unsupported → -1 (a live stream has no random access).
 */
class LiveByteSource(
    private val url: SafeMediaUrl,
    private val onTitle: (String) -> Unit,
    private val onFailure: (StreamErrorFacts) -> Unit,
    ringCapacity: Int = 512 * 1024,
    private val timeouts: Timeouts = Timeouts(),
    /** Called (on the net thread) if the response turns out to be an HLS playlist
     *  rather than a raw audio stream, carrying the final post-redirect URL the
     *  fetch resolved. Null = no hand-off. */
    private val onHls: ((SafeMediaUrl) -> Unit)? = null,
    /** Daemon-thread name; defaults to [NET_THREAD]. */
    private val threadName: String = NET_THREAD,
    /** Called with the `Content-Type` after the response headers, before any body
     *  byte is read (so it runs before [onHls]). Throwing fails the open.
     *  Null = no check. */
    private val responseCheck: ((String?) -> Unit)? = null,
) : ByteSource {

    /**
     * Written only by the net thread and read through read(), so it is the hand-off between the
     * two threads.
     */
    private val ring = ByteRing(ringCapacity)
    private val cancel = CancelToken()
    @Volatile private var closed = false
    @Volatile private var failure: IOException? = null
    private var thread: Thread? = null
    @Volatile var headers: Map<String, String> = emptyMap()
        private set
    @Volatile var statusLine: String = ""
        private set
    override val size get() = -1L           // unknown

    /** Millis from the open to the first byte landing in the ring. -1 = no byte yet. */
    @Volatile private var firstByte = -1L
    override val firstByteMs get() = firstByte
    override val declaredEnd get() = super.declaredEnd

    /** Wall-clock millis of the last byte the network thread read. 0 = none yet. */
    @Volatile var lastByteAtMs: Long = 0L
        private set

    override fun start() {
        val t = Thread({ run() }, threadName).apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY
        }
        thread = t
        t.start()
    }

    private fun run() {
        // Assigned on every path that reaches the failure check; the early returns skip that
        // check.
        var err: Throwable
        var opened: MediaResponse? = null
        try {
            val clock0 = System.nanoTime()
            val resp = MediaHttp.open(url, MediaRequest(true), cancel, null, timeouts)
            opened = resp
            headers = resp.headers
            statusLine = resp.statusLine
            // Classify before the HLS checks, before any body byte is read.
            responseCheck?.invoke(resp.headers["content-type"])
            if (onHls != null && isHlsContentType(resp.headers["content-type"])) {
                resp.close()
                // Hand off the final post-redirect URL, not the input.
                onHls.invoke(resp.finalUrl)
                return // an HLS playlist, not audio
            }
            val icy = resp.headers["icy-metaint"]?.toIntOrNull()?.takeIf { it > 0 }
            // Status and phase timings only — no URL.
            OcLog.line(
                "net",
                "live open status=${resp.status} icy=${resp.statusLine.startsWith("ICY")} " +
                    "metaint=${icy ?: 0} connectMs=${resp.connectMs} headersMs=${resp.headersMs}",
            )
            // Metadata blocks without a parsable title are dropped; audio bytes still reach the
            // ring.
            val demux = if (icy != null) IcyDemuxer(icy) { onTitle(parseStreamTitle(it) ?: return@IcyDemuxer) }
                        else null
            val tmp = ByteArray(16 * 1024)
            var firstBytes = true
            while (true) {
                val n = resp.body.read(tmp, 0, tmp.size)
                // A live stream has no natural end, so a server close is reported as a failure and
                // read() throws instead of returning -1.
                if (n < 0) { err = EOFException("live stream ended"); break }
                lastByteAtMs = System.currentTimeMillis()
                // A playlist served under a non-HLS content type.
                if (firstBytes && onHls != null && startsWithExtM3u(tmp, n)) {
                    resp.close()
                    onHls.invoke(resp.finalUrl)
                    return
                }
                var ok = true
                if (demux != null) {
                    // After one rejected write, the remaining pieces of this block are skipped.
                    demux.feed(tmp, 0, n) { b, o, l -> if (ok && l > 0 && !ring.write(b, o, l, cancel)) ok = false }
                } else {
                    ok = ring.write(tmp, 0, n, cancel)
                }
                // A rejected write ends the thread without recording or reporting a failure.
                if (!ok) return
                // A block that was all ICY metadata leaves the ring empty and does not count as
                // the first byte.
                if (firstBytes && ring.available() > 0) {
                    firstBytes = false
                    // Nanoseconds to millis, e.g. 250_000_000 ns → 250 ms.
                    firstByte = (System.nanoTime() - clock0) / 1_000_000
                }
            }
        } catch (e: Throwable) {
            err = e
        } finally {
            runCatching { opened?.close() }
        }
        // Nothing is reported after close() or a cancel, including simulateDrop, which already
        // recorded its own failure.
        if (!closed && !cancel.cancelled) {
            // Non-IOException errors are wrapped so read() can rethrow them.
            failure = err as? IOException ?: IOException("net thread failed")
            OcLog.line("net", "live failed kind=${err.javaClass.simpleName}")
            onFailure(MediaHttp.factsOf(err))
            // A read() racing this thread must see the failure, never just a clean EOF.
            ring.finish()
        }
    }

    override fun read(b: ByteArray, off: Int, len: Int, waitMs: Long): Int {
        if (closed) throw StreamClosedException()
        val n = ring.read(b, off, len, waitMs)
        if (n == -1) {
            if (closed) throw StreamClosedException()
            // -1 only when the ring ended with no recorded failure.
            throw failure ?: return -1        // stream ended cleanly
        }
        return n
    }

    override fun seek(offset: Long): Long = -1L   // live: not seekable

    override fun simulateDrop() {
        if (!closed && !cancel.cancelled) {
            // Recorded before the ring is finished, so the woken read throws it rather than
            // returning -1.
            failure = IOException("simulated drop")
            cancel.cancel()
            onFailure(StreamErrorFacts(false, null, false, false, false, true))
            ring.finish() // wake a blocked read() now
        }
    }

    /** Discard all but the newest [bytes] buffered bytes. Returns the bytes
     *  dropped (0 = nothing to drop). */
    fun keepNewest(bytes: Int): Int {
        // E.g. 300 KiB buffered, keep 100 KiB → drop 200 KiB; returns 0 if the skip fails.
        val drop = maxOf(0, ring.available() - bytes)
        return if (drop > 0 && ring.skip(drop.toLong())) drop else 0
    }

    /** Bytes currently buffered ahead of the reader. */
    fun buffered(): Int = ring.available()

    /** Wait up to [ms] for the net thread to stop; true if it has (or never
     *  started). `Thread.join(ms)` returns silently on timeout, so liveness is
     *  checked afterwards. */
    @Throws(InterruptedException::class)
    fun awaitStopped(ms: Long): Boolean {
        val t = thread ?: return true
        t.join(ms)
        return !t.isAlive
    }

    /**
     * The flag is set first so a read woken by the ring closing throws StreamClosedException.
     */
    override fun close() { closed = true; cancel.cancel(); ring.close() }

    override fun atBoundary(): Boolean = super.atBoundary()
    override fun passBoundary() { super.passBoundary() }

    companion object {
        /** Default name of the network reader thread. */
        const val NET_THREAD = "oc-audio-net"
    }
}
