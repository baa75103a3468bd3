package com.talsatix.desktop.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.download.DownloadsActions
import com.talsatix.app.download.DownloadsUi
import com.talsatix.desktop.audio.http.CancelToken
import com.talsatix.desktop.audio.http.EpisodeFetch
import com.talsatix.desktop.audio.http.HttpStatusException
import com.talsatix.desktop.audio.http.failureOf
import com.talsatix.desktop.audio.http.retriable
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRetry
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.downloadable
import com.talsatix.shared.download.percentOf
import com.talsatix.shared.download.reconcile
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.RefreshResult
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * Desktop download service for episodes.
 *
 * Fetches one item at a time on the worker, sweeps the download directory,
 * writes row state to the local store and keeps a Compose-observable
 * snapshot of what is on disk and what is running.
 *
 * Files are keyed by `sha256(item.id)`: `.audio` when finished, `.part`
 * while transferring.
 */
class DesktopDownloads(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val dir: Path,
    private val control: Executor,
    private val worker: Executor,
    private val fetch: EpisodeFetch = EpisodeFetch(),
    /** Re-resolves an expired enclosure; null = nothing to resolve with. */
    private val refresh: ((PlayableItem, (RefreshResult, PlayableItem?) -> Unit) -> Unit)? = null,
    private val main: Executor = Executor { it.run() },
    private val freeBytes: (Path) -> Long = {
        runCatching { Files.getFileStore(it).usableSpace }.getOrElse { Long.MAX_VALUE }
    },
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val backoffMs: List<Long> = listOf(2_000, 5_000, 15_000),
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val log: (String) -> Unit = {},
) : DownloadsActions {

    private var rows by mutableStateOf<List<DownloadRow>>(emptyList())
    private var percent by mutableStateOf<Map<String, Int>>(emptyMap())
    // Only one download runs at a time; pump refuses to start another while this is set, and
    // finish clears it.
    private var active: Active? = null
    /** address → finished file. */
    private val finished = ConcurrentHashMap<String, Path>()

    private val refreshRule = DownloadRetry(
        refresh = { item, done ->
            val r = refresh
            if (r != null) r(item) { result, fresh -> control.execute { done(result, fresh) } }
            else done(RefreshResult.SKIPPED, null)
        },
        onRefreshed = { fresh -> requeueFresh(fresh, dropBytes = true) },
        onRemoved = { fresh -> requeueFresh(fresh, dropBytes = false) },
        log = { log(it) },
    )

    val ui: DownloadsUi
        get() = DownloadsUi(rows, percent, false)

    /** The finished file for an enclosure, or none. */
    fun fileFor(address: String): Path? = finished[address]

    /** Free bytes where the downloads parent lives. */
    fun freeBytes(): Long = freeBytes.invoke(dir.parent ?: dir)

    /** The finished file path for an item id. */
    fun fileOf(itemId: String): Path = dir.resolve("${hash(itemId)}$FINAL")

    private fun partOf(itemId: String): Path = dir.resolve("${hash(itemId)}$PART")

    /** Sweep orphans, re-read rows, start whatever fits exclusivity. */
    fun start() = control.execute {
        runCatching { sweep(); reload(); pump() }
            .onFailure { log("start failed ${it.javaClass.simpleName}") }
    }

    fun close() {
        // Only cancels. Finish then leaves the row DOWNLOADING, and the next start's sweep
        // requeues it.
        active?.cancel?.cancel()
    }

    /** Switch dropped the selected account's cache. Runs the same sweep boot
     *  does instead of emptying the folder, because a file the new account has
     *  never heard of is not necessarily an orphan — only a file no account
     *  owns is. */
    fun onAccountDeleted() = control.execute {
        runCatching {
            // Single-active download contract: if no account owns the active
            // item any more, cancel it before the sweep; finish then deletes
            // its files instead of marking the row.
            val owned = store().ownedDownloads()
            active?.let { a ->
                if (a.item.id !in owned) {
                    // The flag is set before the cancel so that the worker's finish sees it.
                    a.removed = true
                    a.cancel.cancel()
                }
            }
            sweep(); reload(); pump()
        }.onFailure { log("account sweep failed ${it.javaClass.simpleName}") }
    }

    fun add(item: PlayableItem, done: (DownloadAdd) -> Unit = {}) =
        addWith(item, DownloadOrigin.MANUAL, done)

    fun addAuto(item: PlayableItem, done: (DownloadAdd) -> Unit = {}) =
        addWith(item, DownloadOrigin.AUTO, done)

    private fun addWith(item: PlayableItem, origin: DownloadOrigin, done: (DownloadAdd) -> Unit) = control.execute {
        // Refused before the row is written when less than 200 MiB are free.
        val answer = downloadable(item)
            ?: if (freeBytes() < 200L * 1024 * 1024) DownloadAdd.REFUSED_DISK_FULL
            else store().putDownload(account(), item, nowMs(), origin)
        reload(); pump()
        // The answer is reported on the main executor.
        main.execute { done(answer) }
    }

    override fun remove(itemIds: List<String>) = control.execute {
        runCatching {
            store().removeDownloads(account(), itemIds)
            // `ownedDownloads`, not `downloads(account)`: a file goes only when
            // NO account owns the item.
            val owned = store().ownedDownloads()
            // Duplicate ids are handled once.
            for (id in itemIds.distinct()) {
                val a = active
                if (a != null && a.item.id == id && id !in owned) {
                    a.removed = true
                    a.cancel.cancel()
                } else if (id !in owned) {
                    deleteFiles(id)
                }
                // Rearming gives a re-added item its one-shot refresh again.
                refreshRule.rearm(id)
            }
            reload(); pump()
        }.onFailure { log("remove failed ${it.javaClass.simpleName}") }
    }

    /** The one state a user may reverse. Resets the one-shot and requeues. */
    override fun retry(itemId: String) = control.execute {
        runCatching {
            refreshRule.rearm(itemId)
            val row = store().downloadOf(account(), itemId)
            if (row != null && row.state == DownloadState.FAILED) {
                // Only FAILED rows are requeued; other states are left as they are.
                store().putDownload(account(), row.item, nowMs())
            }
            reload(); pump()
        }.onFailure { log("retry failed ${it.javaClass.simpleName}") }
    }

    // ─── control thread ──────────────────────────────────────────────────────

    private fun reload() {
        val all = store().downloads(account())
        val map = HashMap<String, Path>()
        for (r in all) {
            if (r.state != DownloadState.DONE) continue
            // A DONE row counts only while its file is on disk.
            val f = fileOf(r.item.id)
            if (Files.isRegularFile(f)) map[r.item.source.href] = f
        }
        // Retaining and then adding, rather than clearing, means a concurrent fileFor never sees a
        // still-finished address go missing mid-reload.
        finished.keys.retainAll(map.keys)
        finished.putAll(map)
        rows = all
    }

    /** Delete orphan transients and files no queue row owns, then make the rows
     *  agree with the disk. */
    private fun sweep() {
        Files.createDirectories(dir)
        // The running item's hash is spared from deletion even when no account owns it; removal
        // cancels it, and finish deletes its files.
        val keep = active?.let { hash(it.item.id) }
        // Conservative reconcile over OWNED rows — never the selected-account
        // snapshot, which would delete other accounts' completed files.
        val owned = store().ownedDownloads().keys.associateBy(::hash)
        // Both the .audio and .part names reduce to the same hash, so each item counts once.
        val onDisk = Files.list(dir).use { s ->
            s.map { it.fileName.toString().substringBefore('.') }.toList().toSet()
        }
        val sweep = reconcile(
            onDisk = onDisk,
            keep = owned.keys,
        )
        for (h in sweep.remove) {
            if (h == keep) continue
            for (ext in listOf(FINAL, PART)) Files.deleteIfExists(dir.resolve("$h$ext"))
        }
        // Rows agree with the disk after a crash, not the other way round.
        for (r in store().downloads(account())) {
            // A DONE row whose file is gone is requeued from zero bytes.
            val missing = r.state == DownloadState.DONE && !Files.isRegularFile(fileOf(r.item.id))
            // A row still DOWNLOADING is left over from a crash or close, so it is requeued and
            // keeps its byte count.
            if (r.state == DownloadState.DOWNLOADING || missing) {
                store().markDownload(r.item.id, DownloadState.QUEUED, DownloadFailure.NONE,
                    bytesDone = if (missing) 0L else r.bytesDone, bytesTotal = r.bytesTotal)
            }
        }
    }

    private fun pump() {
        if (active != null) return
        val queued = store().downloads(account()).filter { it.state == DownloadState.QUEUED }
        // The oldest queued row starts first.
        val row = queued.minByOrNull { it.addedAtMs } ?: return
        store().markDownload(row.item.id, DownloadState.DOWNLOADING, DownloadFailure.NONE,
            row.bytesDone, row.bytesTotal)
        val a = Active(row.item, CancelToken())
        active = a
        // Reloaded so the UI shows the row as DOWNLOADING before any bytes arrive.
        reload()
        worker.execute { run(a) }
    }

    /** Control thread. A removal that could not reach the cancel wins whatever
     *  the fetch reported. */
    private fun finish(a: Active, state: DownloadState?, failure: DownloadFailure,
                      bytesDone: Long, bytesTotal: Long?, status: Int?) {
        // The slot is cleared first, and pump runs outside runCatching, so the queue keeps moving
        // even if a store write fails.
        active = null
        percent = percent - a.item.id
        runCatching {
            when {
                // A removal wins over any reported state, and a null state (cancel) leaves the row
                // untouched.
                a.removed -> deleteFiles(a.item.id)
                state != null -> store().markDownload(a.item.id, state, failure, bytesDone, bytesTotal)
            }
            reload()
            // Only HTTP 403, 404 and 410 failures of items that were not removed go to the
            // one-shot refresh.
            if (!a.removed && state == DownloadState.FAILED && status in REFRESHABLE) {
                refreshRule.onFailed(a.item)
            }
        }.onFailure { log("finish failed ${it.javaClass.simpleName}") }
        pump()
    }

    /** Requeues a refreshed item; [dropBytes] discards the partial transfer first. */
    private fun requeueFresh(fresh: PlayableItem, dropBytes: Boolean) {
        runCatching {
            // On a refresh the partial bytes came from the stale address, so they are discarded.
            if (dropBytes) Files.deleteIfExists(partOf(fresh.id))
            store().updateDownloadItem(fresh)
            store().putDownload(account(), fresh, nowMs())
            reload(); pump()
        }.onFailure { log("requeue failed ${it.javaClass.simpleName}") }
    }

    private fun deleteFiles(itemId: String) {
        finished.values.remove(fileOf(itemId))
        Files.deleteIfExists(partOf(itemId))
        Files.deleteIfExists(fileOf(itemId))
    }

    // ─── worker ──────────────────────────────────────────────────────────────

    private fun run(a: Active) {
        val part = partOf(a.item.id)
        var done = 0L
        var total: Long? = null
        var attempt = 0
        while (true) {
            try {
                Files.createDirectories(dir)
                val size = fetch.fetch(a.item, part, a.cancel) { d, t ->
                    done = d; total = t
                    progress(a, d, t)
                }
                // The move publishes the finished file in one step.
                Files.move(part, fileOf(a.item.id), StandardCopyOption.REPLACE_EXISTING)
                control.execute { finish(a, DownloadState.DONE, DownloadFailure.NONE, size, size, null) }
                return
            } catch (e: Throwable) {
                // Cancellation is checked before the retry rule, so an exception caused by a
                // cancel is never retried or marked FAILED.
                if (a.cancel.cancelled) {
                    control.execute { finish(a, null, DownloadFailure.NONE, done, total, null) }
                    return
                }
                // With three backoff entries there are up to four fetches, waiting 2 s, 5 s and
                // then 15 s between them.
                if (retriable(e) && attempt < backoffMs.size) {
                    log("fetch retry ${attempt + 1} ${e.javaClass.simpleName}")
                    // If a cancel arrives during the wait, the row is left unmarked, just as for a
                    // cancel during the fetch.
                    if (!pause(a.cancel, backoffMs[attempt])) {
                        control.execute { finish(a, null, DownloadFailure.NONE, done, total, null) }
                        return
                    }
                    attempt++
                    continue
                }
                log("fetch failed ${e.javaClass.simpleName}")
                // The size of the partial file on disk is preferred over the last progress count,
                // which is used only when the file cannot be read.
                val onDisk = runCatching { Files.size(part) }.getOrDefault(done)
                control.execute {
                    finish(a, DownloadState.FAILED, failureOf(e), onDisk, total,
                        (e as? HttpStatusException)?.status)
                }
                return
            }
        }
    }

    private fun pause(cancel: CancelToken, ms: Long): Boolean {
        var left = ms
        while (left > 0) {
            if (cancel.cancelled) return false
            // Sleeping in slices of at most 100 ms lets a cancel stop the wait within one slice; a
            // 2,000 ms wait is 20 slices.
            val slice = minOf(left, 100)
            sleep(slice); left -= slice
        }
        return !cancel.cancelled
    }

    /** Percent follows every change; the row write is rate-limited to [WRITE_EVERY_NS]. */
    private fun progress(a: Active, done: Long, total: Long?) {
        val p = percentOf(done, total)
        // The callback runs on the worker, and the state is replaced only when the whole-number
        // percent changes.
        if (p != null && percent[a.item.id] != p) percent = percent + (a.item.id to p)
        val now = System.nanoTime()
        if (now - a.lastWriteNs > WRITE_EVERY_NS) {
            a.lastWriteNs = now
            control.execute {
                // A write queued before the item finished or was removed is dropped, so it cannot
                // put the row back to DOWNLOADING.
                if (active === a && !a.removed) {
                    runCatching {
                        store().markDownload(a.item.id, DownloadState.DOWNLOADING,
                            DownloadFailure.NONE, done, total)
                    }
                }
            }
        }
    }

    private class Active(val item: PlayableItem, val cancel: CancelToken) {
        @Volatile var removed = false
        @Volatile var lastWriteNs = 0L
    }

    companion object {
        const val PART = ".part"
        const val FINAL = ".audio"

        /** Statuses that mean this URL has gone stale — re-resolve and retry. */
        private val REFRESHABLE = setOf(403, 404, 410)

        /** Nanoseconds between row writes while bytes stream. The percent is
         *  kept in UI state only. */
        private const val WRITE_EVERY_NS = 2_000_000_000L

        /** sha256 of the item id, as lowercase hex. */
        fun hash(itemId: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(itemId.toByteArray())
            // Each byte becomes two hex digits, giving 64 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
