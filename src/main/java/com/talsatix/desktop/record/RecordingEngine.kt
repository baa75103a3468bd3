package com.talsatix.desktop.record

import com.talsatix.desktop.audio.hls.RoutedLiveSource
import com.talsatix.desktop.audio.http.ByteSource
import com.talsatix.desktop.audio.http.Timeouts
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.OcLog
import com.talsatix.shared.player.LiveReconnect
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.math.max
import kotlin.math.min

/**
 * Desktop recording engine. Admits recordings into [StationRecorder]s, enforces
 * the concurrent-session + per-recording duration caps, the library cap (make
 * room by deleting played recordings), the free-space floor, blocks recordings
 * on request, sweeps old recordings after the retention window, and on
 * completion hands finished parts to the finish step.
 *
 * @param finish remux seam — defaults to [RecordingFinalizer.finish].
 */
class RecordingEngine(
    dirs: AppDirs,
    private val db: RecordingDb,
    private val lane: Executor,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val freeBytes: (Path) -> Long = { p -> runCatching { Files.getFileStore(p).usableSpace }.getOrElse { Long.MAX_VALUE } },
    private val capBytes: Long = CAP_BYTES,
    private val minFree: Long = 200L * 1024 * 1024,
    private val maxConcurrent: Int = MAX_CONCURRENT,
    private val maxDurationMs: Long = MAX_DURATION_MS,
    private val retentionMs: Long = RETENTION_MS,
    private val retryDelayMs: (Int) -> Long = LiveReconnect::delayMs,
    private val timeouts: Timeouts = Timeouts(),
    private val sourceFactory: ((SafeMediaUrl, RecorderHooks) -> ByteSource)? = null,
    private val finish: (Path, List<Path>, List<MarkerRow>, Long) -> List<FinalItem> = RecordingFinalizer::finalize,
    private val onChange: () -> Unit = {},
) {
    val root: Path = dirs.local.resolve("recordings")
    // Insertion order means stopAll signals recorders in start order.
    private val active = LinkedHashMap<String, StationRecorder>()
    private val blocking = HashMap<String, RecReason>()

    fun dirOf(id: String): Path = root.resolve(id)
    @Synchronized
    fun activeCount(): Int = active.size
    @Synchronized
    fun bytesOf(id: String): Long = active[id]?.bytes ?: 0L

    /** Admit a recording. */
    @Synchronized
    fun start(req: RecordRequest): StartResult {
        // Rejected before any row is written, so a Busy start leaves nothing in the db.
        if (active.size >= maxConcurrent) return StartResult.Busy
        val now = clock()
        val id = UUID.randomUUID().toString()
        // The end is capped at maxDurationMs from now (12 h by default), even if the occurrence
        // runs longer.
        val capEnd = min(req.occurrenceEnd, now + maxDurationMs)
        val url = (parseSafeMediaUrl(req.url) as? SafeMediaUrlResult.Ok)?.url

        val dash = url != null && isDashPath(url.href.substringAfter("://"))
        if (url == null || dash) {
            if (dash) OcLog.line("record", "refused drm=${RecordRefusal.DASH.kind}")
            val reason = if (dash) RecReason.DRM_PROTECTED else RecReason.UNSUPPORTED
            // Refused starts still get a FAILED row. A false insert is reported as Duplicate.
            return if (db.insertRecording(startRow(id, req, now, RecState.FAILED, reason))) {
                onChange(); StartResult.Failed(id, reason)
            } else {
                StartResult.Duplicate
            }
        }

        // The recordings dir may not exist yet, so free space is read from its nearest existing
        // ancestor. A failing free-space query reports Long.MAX_VALUE and admits.
        val root0 = if (Files.exists(root)) root else dirOfExisting(root)
        // Not enough free space: record a FAILED / DISK_FULL row.
        if (freeBytes(root0) < minFree) {
            return if (db.insertRecording(startRow(id, req, now, RecState.FAILED, RecReason.DISK_FULL))) {
                onChange(); StartResult.Failed(id, RecReason.DISK_FULL)
            } else {
                StartResult.Duplicate
            }
        }
        if (!db.insertRecording(startRow(id, req, now, RecState.RECORDING, null))) {
            return StartResult.Duplicate
        }
        // Estimated length runs from the later of now and the occurrence start to capEnd, clamped
        // at 0. A start 30 min before an occurrence ending in 2 h gives 7,200,000 ms.
        makeRoom(id, max(capEnd - max(now, req.occurrenceStart), 0L))
        val rec = StationRecorder(
            id,
            dirOf(id),
            url,
            now,
            capEnd,
            db,
            clock,
            { db.usedBytes(id) },
            capBytes,
            freeBytes,
            minFree,
            retryDelayMs,
            timeouts,
            sourceFactory ?: { u, h ->
                // Default source for live station URLs.
                RoutedLiveSource(
                    url = u,
                    onIcyTitle = h.onIcyTitle,
                    onHlsTitle = h.onHlsTitle,
                    onFailure = h.onFailure,
                    timeouts = timeouts,
                    threadName = h.threadName,
                    responseCheck = h.responseCheck,
                    playlistCheck = h.playlistCheck,
                )
            },
        ) { outcome -> // listener-fired, then trampolined onto the lane
            synchronized(this) { active.remove(id) }
            lane.execute { finishRecording(id, outcome) }
        }
        active[id] = rec
        rec.start()
        onChange()
        return StartResult.Started(id)
    }

    /** The row a start writes: the request's occurrence and station, nothing captured yet. */
    private fun startRow(id: String, req: RecordRequest, now: Long, state: RecState, reason: RecReason?) = RecordingRow(
        id, req.scheduleId, req.account, req.occurrenceStart, req.occurrenceEnd,
        req.stationId, req.stationSlug, req.stationName, req.stationLogo, req.name, state, reason,
        now, now, 0L, 0L, null, null, false, false, 0L, now,
    )

    /** Nearest existing ancestor of [p], or [p] itself if none exists. */
    private fun dirOfExisting(p: Path): Path {
        var d: Path? = p
        while (d != null && !Files.exists(d)) d = d.parent
        return d ?: p
    }

    /** Make room: estimate (128 kbps) = durationMs/1000 * 16000; delete oldest
     *  played non-kept until fits, else allow over-cap. */
    private fun makeRoom(
        exceptId: String,
        durationMs: Long,
    ) {
        // At 128 kbps, 7,200,000 ms becomes 7200 s * 16000 = 115,200,000 bytes. Sub-second
        // remainders are truncated.
        val estimate = durationMs / 1000 * 128000 / 8
        var used = db.usedBytes(exceptId)
        if (used + estimate <= capBytes) return
        // Only played, non-kept READY rows are deleted, oldest first. If they run out, the new
        // recording still proceeds over the cap.
        for (v in db.recordings(state = RecState.READY).filter { !it.kept && it.playedMs > 0 }.sortedBy { it.createdAt }) {
            if (used + estimate <= capBytes) break
            // The running total is lowered by the row's bytes before the row is deleted, so the
            // loop stops as soon as the estimate fits.
            used -= v.bytes
            delete(v.id)
        }
    }

    /** Cooperative stop; the finish path finalizes the captured parts. */
    @Synchronized
    fun stop(id: String) {
        active[id]?.stop()
    }

    /** End a recording now and mark it BLOCKED (directly, if it is not running). */
    fun block(
        id: String,
        reason: RecReason,
    ) {
        // The pending reason is stored under the same lock as the lookup, so finishRecording
        // always sees it once the stopped recorder completes.
        val rec = synchronized(this) { active[id]?.also { blocking[id] = reason } }
        if (rec != null) rec.stop() else finishBlocked(id, reason)
    }

    private fun finishBlocked(
        id: String,
        reason: RecReason,
    ) {
        runCatching { dirOf(id).toFile().deleteRecursively() }
        db.setBlocked(id, reason, clock())
        onChange()
    }

    /** Graceful stop: signal every in-flight recorder, then wait (bounded by
     *  [waitMs] per recorder) for each to finish. */
    fun stopAll(waitMs: Long = 5000L) {
        // Snapshot under the lock, then stop and wait outside it. The completion listener takes
        // this lock to remove its entry.
        val recs = synchronized(this) { active.values.toList() }
        recs.forEach { it.stop() }
        // Waits one recorder at a time, so the total wait can reach waitMs times the number of
        // recorders.
        recs.forEach { it.awaitDone(waitMs) }
    }

    /** Delete a recording row + its on-disk dir. */
    fun delete(id: String) {
        db.deleteRecording(id)
        runCatching { dirOf(id).toFile().deleteRecursively() }
        onChange()
    }

    /** Keep (never deleted by sweep or the make-room cap). */
    fun keep(
        id: String,
        kept: Boolean,
    ) {
        db.setKept(id, kept)
    }

    /** Sweep: delete non-kept terminal rows older than the retention window. */
    fun sweep(): Int {
        val cutoff = clock() - retentionMs
        val stale =
            db
                .recordings()
                .filter { !it.kept && it.state != RecState.RECORDING && it.state != RecState.FINALIZING && it.createdAt < cutoff }
        stale.forEach { delete(it.id) }
        return stale.size
    }

    /** Boot recovery: finish any DB row in FINALIZING or RECORDING with no live
     *  session, by re-running the finish step over the on-disk `part-*` files.
     *  No parts → FAILED/NETWORK. A row already terminal, or still live in
     *  [active], is skipped. */
    fun recover() {
        val live = synchronized(this) { active.keys.toSet() }
        for (r in db.recordings()) {
            if (r.id in live) continue
            if (r.state != RecState.RECORDING && r.state != RecState.FINALIZING) continue
            val parts = partsOf(r.id)
            // Re-finish the parts as-is, flagged NETWORK if the occurrence wasn't over.
            val reason: RecReason? = if (r.state == RecState.RECORDING && clock() < r.occurrenceEnd) RecReason.NETWORK else null
            if (parts.isEmpty()) {
                db.setState(r.id, RecState.FAILED, RecReason.NETWORK, clock())
                continue
            }
            db.setState(r.id, RecState.FINALIZING, reason, clock())
            // Bytes come from the part sizes on disk, not from the row.
            val bytes = parts.sumOf { Files.size(it) }
            lane.execute { finishRecording(r.id, RecordOutcome(reason, null, bytes, r.durationMs, parts)) }
        }
        onChange()
    }

    private fun partsOf(id: String): List<Path> {
        val d = dirOf(id)
        // A missing directory counts as no parts.
        if (!Files.isDirectory(d)) return emptyList()
        // Only non-empty "part-*" files count as captured parts.
        return Files.list(d).use { s ->
            s.filter { it.fileName.toString().startsWith("part-") && Files.size(it) > 0 }.sorted().toList()
        }
    }

    /** Adopt finished parts, remux, release. A recording with no parts → FAILED
     *  (no empty row). */
    private fun finishRecording(
        id: String,
        o: RecordOutcome,
    ) {
        // A pending block wins over finalizing.
        synchronized(this) { blocking.remove(id) }?.let {
            // A blocked recording skips finalizing, and its parts go with its directory.
            finishBlocked(id, it)
            return
        }
        // A row deleted while the recorder ran is left alone.
        val row = db.recording(id) ?: return
        val now = clock()
        try {
            if (o.parts.isEmpty()) {
                runCatching { dirOf(id).toFile().deleteRecursively() }
                // An outcome with no reason is recorded as NETWORK.
                db.setState(id, RecState.FAILED, o.reason ?: RecReason.NETWORK, now)
                return
            }
            db.setState(id, RecState.FINALIZING, o.reason, now)
            onChange()
            val items =
                runCatching {
                    finish(dirOf(id), o.parts, db.markers(id), o.durationMs)
                }.getOrElse {
                    com.talsatix.desktop.platform.OcLog
                        .line("record", "remux failed kind=${it.javaClass.simpleName}")
                    emptyList()
                }
            if (items.isEmpty()) {
                // Remux produced nothing → ship the first raw segment.
                val first = o.parts.first()
                db.setReady(id, first.toString(), null, o.bytes, o.durationMs, true, o.reason, now)
                return
            }
            // Multi-part: first file into this recording, the rest into fresh
            // sibling recording rows sharing station/occurrence.
            val head = items.first()
            db.setReady(id, head.file.toString(), head.codec, head.bytes, head.durationMs, false, o.reason, now)
            items.drop(1).forEachIndexed { i, it ->
                val nid = UUID.randomUUID().toString()
                // Each extra item moves into its own directory, so delete(nid) removes its file.
                val nd = dirOf(nid).also { Files.createDirectories(it) }
                val moved = nd.resolve(it.file.fileName).also { dst -> Files.move(it.file, dst) }
                db.insertRecording(
                    row.copy(
                        id = nid,
                        scheduleId = null,
                        name = row.name + " (${i + 2})",
                        state = RecState.READY,
                        reason = o.reason,
                        endedAt = now,
                        bytes = it.bytes,
                        durationMs = it.durationMs,
                        codec = it.codec,
                        file = moved.toString(),
                        kept = false,
                    ),
                )
            }
            // Parts used by the remux are removed only after every row is written.
            items
                .flatMap { it.parts }
                .forEach { p ->
                    runCatching { Files.deleteIfExists(p) }
                }
        } finally {
            // Runs on every exit from the try, including the early returns.
            onChange()
        }
    }

    // These are 43,200,000 ms (12 h), 5,368,709,120 bytes (5 GiB) and 2,592,000,000 ms (30 days).
    companion object {
        const val MAX_CONCURRENT = 2
        const val MAX_DURATION_MS = 12 * 60 * 60_000L
        const val CAP_BYTES = 5L * 1024 * 1024 * 1024
        const val RETENTION_MS = 30L * 24 * 60 * 60_000L
    }
}
