/*
 * Records a live stream to numbered raw part files on a low-priority daemon thread, then reports
 * the outcome. start() runs run(), which calls loop(). Each pass of loop() builds fresh hooks and
 * a source, reads in timed slices, writes through write() and checks limits with stopFor(). After
 * a failure it closes the part, opens or extends a gap and backs off before reconnecting. run()
 * then seals the last channel, keeps only non-empty parts and reports to db and onDone. stop() may
 * come from another thread and only touches volatile state and the live source.
 */
package com.talsatix.desktop.record

import com.talsatix.desktop.audio.hls.HlsRejectedException
import com.talsatix.desktop.audio.hls.RoutedLiveSource
import com.talsatix.desktop.audio.http.ByteSource
import com.talsatix.desktop.audio.http.Timeouts
import com.talsatix.desktop.platform.OcLog
import com.talsatix.shared.player.LiveReconnect
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.StreamErrorFacts
import com.talsatix.shared.player.StreamFailure
import com.talsatix.shared.player.classifyStreamError
import com.talsatix.shared.player.joinStreamTitle
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.atomic.AtomicInteger

/**
 * Records ONE station until [endAtMs] into raw part files on a background
 * thread, with periodic forces, the disk and size caps checked while writing,
 * and title markers taken from the stream's metadata callbacks. Reconnects
 * with backoff while recording; the time without data becomes a gap marker.
 *
 * DRM and cleartext refusals are final (no retry).
 */
class StationRecorder(
    val id: String,
    private val dir: Path,
    private val url: SafeMediaUrl,
    private val startedAtMs: Long,
    val endAtMs: Long,
    private val db: RecordingDb,
    private val clock: () -> Long,
    private val usedByOthers: () -> Long,
    private val capBytes: Long,
    private val freeBytes: (Path) -> Long,
    private val minFree: Long = 200L * 1024 * 1024,
    private val retryDelayMs: (Int) -> Long = LiveReconnect::baseDelayMs,
    private val timeouts: Timeouts = Timeouts(),
    private val sourceFactory: (SafeMediaUrl, RecorderHooks) -> ByteSource = { u, h ->
        RoutedLiveSource(u, h.onIcyTitle, h.onHlsTitle, h.onFailure, timeouts, h.threadName,
            responseCheck = h.responseCheck, playlistCheck = h.playlistCheck)
    },
    private val onDone: (RecordOutcome) -> Unit,
) {
    // Per-instance number from the shared counter, used only in thread names.
    private val n = seq.incrementAndGet()
    private val parts = ArrayList<Path>()
    @Volatile private var stopRequested = false
    @Volatile private var refusal: RecordRefusal? = null
    @Volatile private var lastFacts: StreamErrorFacts? = null
    // Time without data so far, subtracted from wall time so progress and marker positions count
    // recorded audio only.
    @Volatile private var gapTotalMs = 0L
    @Volatile private var live: ByteSource? = null
    private var thread: Thread? = null
    private var channel: FileChannel? = null
    // Channel, part, check and force counters below are touched only by the recording thread.
    private var partBytes = 0L
    @Volatile var bytes = 0L
        private set
    private var sinceCheck = 0L
    private var lastForce = 0L
    private var lastTitle: String? = null

    fun start() {
        val t = Thread({ run() }, "oc-rec-$n").apply {
            isDaemon = true; priority = Thread.MIN_PRIORITY
        }
        thread = t
        t.start()
    }

    // Sets the flag that every loop check reads and closes whatever source is currently live.
    fun stop() { stopRequested = true; live?.close() }

    /** Waits up to [ms] for the recording thread; true once it has finished. */
    fun awaitDone(ms: Long): Boolean {
        // No thread means start() was never called, so there is nothing to wait for.
        val t = thread ?: return true
        t.join(ms)
        return !t.isAlive
    }

    // Example: started at 0, now 100000, gaps 20000 gives 80000 ms of audio.
    private fun audioMs() = (clock() - startedAtMs - gapTotalMs).coerceAtLeast(0)

    private fun run() {
        var reason: RecReason?
        try {
            Files.createDirectories(dir)
            reason = loop()
        } catch (t: Throwable) {
            OcLog.line("record", "failed kind=${t::class.java.simpleName}")
            // Only a disk-full IOException is reported as such; any other throwable counts as a
            // network failure.
            reason = if (t is IOException && t.isDiskFull()) RecReason.DISK_FULL
                     else RecReason.NETWORK
        } finally {
            // Flush and close whatever part is still open.
            runCatching { channel?.force(true) }
            runCatching { channel?.close() }
            channel = null
        }
        // Runs after the channel is closed; a part whose size cannot be read is treated as empty
        // and dropped.
        val sealable = parts.filter { p -> runCatching { Files.size(p) > 0 }.getOrDefault(false) }
        // The final byte count and audio time are saved whether the loop ended normally or failed.
        db.setBytes(id, bytes, audioMs())
        onDone(RecordOutcome(reason, refusal, bytes, audioMs(), sealable))
    }

    /** Returns a terminal reason, or null when stopped, at the end time or at a declared stream end. */
    private fun loop(): RecReason? {
        var attempt = 0
        // -1 means no gap is open; otherwise it holds the wall time of the first failed attempt.
        var gapStart = -1L
        var playedSince = 0L
        while (true) {
            if (stopRequested) return endGap(gapStart)
            if (clock() >= endAtMs) return endGap(gapStart)
            // Cleared so the classification below reflects only this connection attempt.
            lastFacts = null
            val hooks = RecorderHooks(
                onIcyTitle = { onTitle(it) },
                onHlsTitle = { artist, title, raw -> (raw ?: joinStreamTitle(artist, title))?.let(::onTitle) },
                onFailure = { lastFacts = it },
                responseCheck = { ct -> check(recordable(ct, null)) },
                playlistCheck = { text -> check(recordable(null, text)) },
                threadName = "oc-rec-net-$n",
            )
            val src = sourceFactory(url, hooks)
            live = src
            // Covers a stop() that arrived before the new source was published in live.
            if (stopRequested) { src.close(); return endGap(gapStart) }
            var gotData = false
            var failure: Throwable? = null
            try {
                src.start()
                // Each attempt writes into a new part; the previous one was closed before the
                // backoff.
                openPart()
                val buf = ByteArray(16384)
                while (!stopRequested && clock() < endAtMs) {
                    val r = src.read(buf, 0, buf.size, READ_SLICE_MS)
                    if (r > 0) {
                        if (!gotData) {
                            gotData = true; playedSince = clock()
                            // The first data after a failure closes the gap, so several failed
                            // attempts in a row form one gap.
                            if (gapStart >= 0) { gapEnds(gapStart); gapStart = -1 }
                        }
                        write(buf, r)
                        // A limit reason ends the recording without reconnecting.
                        stopFor()?.let { stop -> live = null; src.close(); return stop }
                    } else if (r == 0) {
                        // A zero read means no data this slice; at a source boundary a new part
                        // file starts.
                        if (src.atBoundary()) { src.passBoundary(); openPart() }
                    } else {
                        // A stream that declares its end finishes normally with no reason.
                        if (src.declaredEnd) { live = null; src.close(); return null }
                        failure = IOException("stream ended"); break
                    }
                }
            } catch (t: Throwable) {
                failure = t
            }
            live = null
            src.close()
            // Any refusal recorded by check() is final and reported as DRM_PROTECTED whatever its
            // kind.
            refusal?.let { return RecReason.DRM_PROTECTED }
            // A failure that coincides with a stop or the end time is not treated as an error.
            if (stopRequested || clock() >= endAtMs) return endGap(gapStart)
            if (failure != null && failure.isDiskFull()) return RecReason.DISK_FULL
            when (lastFacts?.let { classifyStreamError(it) }) {
                StreamFailure.CLEARTEXT_REFUSED -> return RecReason.UNSUPPORTED
                StreamFailure.UNSUPPORTED ->
                    if (bytes == 0L) return RecReason.UNSUPPORTED  // only final before anything was recorded
                else -> {}
            }
            // A connection that delivered data for at least 30 s restarts the backoff; one that
            // played 45 s then dropped retries with attempt 1.
            if (gotData && clock() - playedSince >= FORCE_EVERY_MS) attempt = 0
            if (gapStart < 0) gapStart = clock()
            attempt++
            OcLog.line("record", "reconnect attempt=$attempt bytes=$bytes")
            // Removes the part of an attempt that wrote nothing.
            closePart()
            // The wait never passes endAtMs, and sleepUntil caps it further.
            sleepUntil((clock() + retryDelayMs(attempt)).coerceAtMost(endAtMs))
        }
    }

    private fun endGap(gapStart: Long): RecReason? {
        if (gapStart >= 0) gapEnds(gapStart)
        return null
    }

    private fun gapEnds(gapStart: Long) {
        val gap = (clock() - gapStart).coerceAtLeast(0)
        // Offset is in audio time. Example: prior gaps 5000, gap from 60000 to 70000 after a start
        // at 0 gives a marker at 55000 of length 10000, and the total becomes 15000.
        db.addMarker(MarkerRow(id, (gapStart - startedAtMs - gapTotalMs).coerceAtLeast(0),
            MarkerKind.GAP, null, gap))
        gapTotalMs += gap
    }

    /** Waits in short slices until [at], a stop request, or the longest single sleep. */
    private fun sleepUntil(at: Long) {
        var spent = 0L
        // spent counts slices rather than clock time, so one call sleeps at most 500 slices of 20
        // ms.
        while (!stopRequested && clock() < at && spent < MAX_SLEEP_MS) {
            Thread.sleep(SLEEP_SLICE_MS); spent += SLEEP_SLICE_MS
        }
    }

    // Keeps only the first refusal but throws on every one, so each refused response or playlist
    // aborts the source.
    private fun check(r: RecordRefusal?) {
        if (r == null) return
        if (refusal == null) {
            refusal = r
            OcLog.line("record", "refused drm=${r.kind}")
        }
        throw HlsRejectedException("drm")
    }

    private fun onTitle(raw: String) {
        val t = raw.trim()
        // Blank titles and repeats of the previous title add no marker; stored titles are cut to
        // 300 characters.
        if (t.isEmpty() || t == lastTitle) return
        lastTitle = t
        db.addMarker(MarkerRow(id, audioMs(), MarkerKind.TITLE, t.take(300), null))
    }

    private fun openPart() {
        closePart()
        // Numbering follows the list size, so a name freed by a deleted empty part is reused, and
        // TRUNCATE_EXISTING overwrites any leftover file.
        val p = dir.resolve("part-%03d.raw".format(parts.size + 1))
        channel = FileChannel.open(p, StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
        parts.add(p); partBytes = 0L; lastForce = clock()
    }

    private fun closePart() {
        val c = channel ?: return
        runCatching { c.force(true) }
        runCatching { c.close() }
        channel = null
        // Never leave an empty part behind.
        parts.lastOrNull()?.takeIf { partBytes == 0L }?.let {
            runCatching { Files.deleteIfExists(it) }; parts.removeAt(parts.size - 1)
        }
    }

    private fun write(b: ByteArray, len: Int) {
        val c = channel ?: return
        val bb = ByteBuffer.wrap(b, 0, len)
        // FileChannel.write may write only part of the buffer, so it repeats until the buffer is
        // drained.
        while (bb.hasRemaining()) c.write(bb)
        partBytes += len; bytes += len; sinceCheck += len
        val now = clock()
        // At most every 30 s the content is forced to disk without metadata and the running totals
        // are saved.
        if (now - lastForce >= FORCE_EVERY_MS) {
            c.force(false); lastForce = now
            db.setBytes(id, bytes, audioMs())
        }
    }

    private fun stopFor(): RecReason? {
        if (sinceCheck < CHECK_EVERY) return null
        sinceCheck = 0
        db.setBytes(id, bytes, audioMs())
        // Checked once per MiB written; free space is tested before the shared cap, so disk-full
        // wins when both apply.
        if (freeBytes(dir) < minFree) return RecReason.DISK_FULL
        // The cap covers this recording plus all others. With 900 MiB used elsewhere and a 1 GiB
        // cap, it stops once 124 MiB are written here.
        if (usedByOthers() + bytes >= capBytes) return RecReason.CAP_REACHED
        return null
    }

    // Detection relies on the exception message text.
    private fun Throwable.isDiskFull(): Boolean =
        this is IOException && (message?.contains("No space left", ignoreCase = true) == true)

    companion object {
        private val seq = AtomicInteger()
        const val CHECK_EVERY = 1L shl 20       // 1 MiB between cap checks
        const val FORCE_EVERY_MS = 30_000L
        // Timeout passed to each read, bounding how long a stop or end time goes unnoticed.
        const val READ_SLICE_MS = 100L
        private const val SLEEP_SLICE_MS = 20L
        private const val MAX_SLEEP_MS = 10_000L
    }
}
