package com.talsatix.desktop.record

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.desktop.record.ui.oftenAsleep
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Binds the recorder to its store. Every read and write runs on the store
 * executor; results are delivered on the main executor.
 */
class RecordingsController(
    private val db: RecordingDb,
    private val engine: RecordingEngine,
    private val terms: RecordingTerms,
    private val account: () -> String,
    /** Runs every store read and write. */
    private val store: Executor,
    private val main: Executor,
    private val notices: RecordingNotices = NoNotices,
    private val clock: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    /** Called after a schedule was saved or deleted. */
    private val onSchedulesChanged: () -> Unit = {},
) {
    var ui: RecordingsUi by mutableStateOf(RecordingsUi.EMPTY)
        private set

    /** The state each recording had at the last load, to spot transitions. */
    private val seen = HashMap<String, RecState>()
    /** The first load establishes what exists; only later transitions notify. */
    private var primed = false

    fun refresh() {
        store.execute {
            // Any failure leaves ui as it was. seen and primed are touched only inside store
            // tasks.
            runCatching {
                val acct = account()
                val now = clock()
                val all = db.recordings(acct)

                // Only a row moving from a running state to READY or FAILED is news.
                all.forEach { r ->
                    val before = seen.put(r.id, r.state)
                    // Rows seen for the first time have no previous state, and nothing is reported
                    // on the first load, so only a RECORDING or FINALIZING row turning READY or
                    // FAILED notifies.
                    if (primed && (before == RecState.RECORDING || before == RecState.FINALIZING)) {
                        when (r.state) {
                            RecState.READY -> notices.ready(r)
                            RecState.FAILED -> notices.failed(r)
                            else -> Unit
                        }
                    }
                }
                // Ids no longer returned are dropped, so a recording that comes back later counts
                // as new and does not notify.
                seen.keys.retainAll(all.map { it.id }.toSet())
                primed = true
                val upcoming = db.schedules(acct)
                    .filter { it.enabled && !it.deleted }
                    .mapNotNull { s ->
                        val o = Occurrences.next(s, now)?.let {
                            // An occurrence that has already begun is replaced by the one found
                            // from its end, so a show in progress is never listed as upcoming.
                            if (it.startMs <= now) Occurrences.next(s, it.endMs) else it
                        }
                        o?.let { UpcomingRow(s, it) }
                    }.sortedBy { it.next.startMs }

                val active = all.filter { it.state == RecState.RECORDING || it.state == RecState.FINALIZING }
                    .sortedBy { it.startedAt }
                val ready = all.filter { it.state == RecState.READY }.sortedByDescending { it.endedAt }
                val attempts = all.filter {
                    it.state == RecState.MISSED || it.state == RecState.FAILED || it.state == RecState.BLOCKED
                }.sortedByDescending { it.occurrenceStart }
                val used = db.usedBytes()
                // Gap marker counts of finished recordings; rows without gaps are left out.
                val gaps = all.filter { it.state == RecState.READY }
                    .associate { r -> r.id to db.markers(r.id).count { m -> m.kind == MarkerKind.GAP } }
                    .filterValues { it > 0 }
                // 5_368_709_120 bytes is 5 × 1024³.
                val next = RecordingsUi(active, upcoming, ready, attempts, used, 5_368_709_120L, gaps)
                main.execute { ui = next }
            }
        }
    }

    /** Persist a new schedule on the store executor; [done] runs on the main executor. */
    fun schedule(draft: ScheduleDraft, done: (ScheduleResult) -> Unit = {}) {
        store.execute {
            // Any exception while writing is reported as Invalid.
            val r = runCatching { write(null, draft) }.getOrDefault(ScheduleResult.Invalid)
            // refresh only queues another store task, so done may run before ui shows the change.
            if (r is ScheduleResult.Ok) { onSchedulesChanged(); refresh() }
            main.execute { done(r) }
        }
    }

    /** Replace an existing schedule, keeping its id. */
    fun update(id: String, draft: ScheduleDraft, done: (ScheduleResult) -> Unit = {}) {
        store.execute {
            val r = runCatching { write(id, draft) }.getOrDefault(ScheduleResult.Invalid)
            if (r is ScheduleResult.Ok) { onSchedulesChanged(); refresh() }
            main.execute { done(r) }
        }
    }

    private fun write(existing: String?, d: ScheduleDraft): ScheduleResult {
        val acct = account()
        // Saving needs the recording terms to be accepted.
        if (!terms.accepted(acct)) return ScheduleResult.NeedsConsent
        val (row, refused) = validate(acct, existing, d)
        if (row == null) return refused!!   // non-null whenever row is null
        db.upsertSchedule(row)
        return ScheduleResult.Ok(row.id)
    }

    /** Build the row a draft would save as, and say why nothing would. */
    private fun validate(acct: String, existing: String?, d: ScheduleDraft): Pair<ScheduleRow?, ScheduleResult?> {
        if (d.stationOptOut) return null to ScheduleResult.OptedOut
        val now = clock()
        // A schedule of another account, or one already deleted, is treated as missing and the
        // save is refused as Invalid.
        val old = existing?.let { db.schedule(it) }?.takeIf { it.account == acct && !it.deleted }
        if (existing != null && old == null) return null to ScheduleResult.Invalid
        val id = existing ?: newId()
        val row = ScheduleRow(
            id = id, account = acct,
            stationId = d.stationId, stationSlug = d.stationSlug,
            stationName = d.stationName, stationLogo = d.stationLogo,
            zone = d.zone, startLocal = d.startLocal, endLocal = d.endLocal,
            firstDate = d.firstDate, repeat = d.repeat, days = d.days,
            pad = d.pad,
            name = d.name.ifBlank { d.stationName },
            showId = d.showId, optOut = false, optOutCheckedAt = now,
            enabled = true, deleted = false, createdAt = old?.createdAt ?: now, updatedAt = now,
        )
        // An invalid row is refused, not skipped: a schedule that cannot fire
        // must not be savable.
        val firstOk = runCatching {
            // Either call throws on bad input; LocalDate.parse expects ISO form such as
            // 2024-03-09.
            ZoneId.of(d.zone)
            LocalDate.parse(d.firstDate)
        }
        if (firstOk.isFailure) return null to ScheduleResult.Invalid
        // The first occurrence must be computable.
        val first = Occurrences.next(row, now - OVERNIGHT_MS) ?: return null to ScheduleResult.Invalid
        // Shows longer than 12 hours are refused.
        if (first.showEndMs - first.showStartMs > 43_200_000L) return null to ScheduleResult.TooLong
        // Overlap: at most two feeds at once.
        val others = db.schedules(acct)
            .filter { it.id != id && it.enabled && !it.deleted }
        // Refused when two or more other schedules have an occurrence inside any of this row's
        // occurrences in the next 14 days, since this one would then be at least the third.
        for (o in Occurrences.between(row, now, now + HORIZON_MS)) {
            val stacked = others.count { Occurrences.between(it, o.startMs, o.endMs).isNotEmpty() }
            if (stacked >= 2) return null to ScheduleResult.Overlap
        }
        return row to null
    }

    /** Check a draft without saving it. Save runs the same check on the store
     * executor and refuses, so this is advisory only. */
    fun check(draft: ScheduleDraft, existing: String? = null, done: (ScheduleResult) -> Unit) {
        store.execute {
            // check skips the terms test that write applies, so Ok here does not mean a save will
            // succeed.
            val r = runCatching { validate(account(), existing, draft).let { (row, why) -> row?.let { ScheduleResult.Ok(it.id)} ?: why!! } }
                .getOrDefault(ScheduleResult.Invalid)
            main.execute { done(r) }
        }
    }

    /** The schedule [id] with its occurrence that runs or comes next at [atMs], on the main executor; null when it is gone. */
    fun scheduled(id: String, atMs: Long, done: (UpcomingRow?) -> Unit) {
        store.execute {
            val row = runCatching {
                db.schedule(id)?.takeIf { it.account == account() }?.let { s -> Occurrences.next(s, atMs)?.let { UpcomingRow(s, it) } }
            }.getOrNull()
            main.execute { done(row) }
        }
    }

    fun deleteSchedule(id: String) {
        store.execute {
            // A missing or foreign id changes nothing, but listeners and refresh still run.
            // Deletion only marks the row.
            db.schedule(id)?.takeIf { it.account == account() }?.let {
                db.upsertSchedule(it.copy(deleted = true, updatedAt = clock()))
            }
            onSchedulesChanged()
            refresh()
        }
    }

    /** Stops a running recording. */
    fun stop(id: String) { store.execute { engine.stop(id); refresh() } }

    fun keep(id: String, kept: Boolean) { store.execute { engine.keep(id, kept); refresh() } }

    /** Rename a finished recording. Blank names are refused. */
    fun rename(id: String, name: String) {
        store.execute {
            val clean = name.trim()
            // A blank name leaves the stored one unchanged; longer names are cut to MAX_NAME
            // UTF-16 chars.
            if (clean.isNotEmpty()) db.setName(id, clean.take(MAX_NAME))
            refresh()
        }
    }

    fun delete(id: String) { store.execute { engine.delete(id); refresh() } }

    /**
     * Delete every scheduled attempt that did not produce a file:
     * missed, failed, and blocked rows.
     */
    fun clearNotRecorded() {
        store.execute {
            db.recordings(account())
                .filter { it.state == RecState.MISSED || it.state == RecState.FAILED || it.state == RecState.BLOCKED }
                .forEach { engine.delete(it.id) }
            refresh()
        }
    }

    /** Stops and deletes every recording of the account, then removes its data. */
    fun onAccountDeleted(accountKey: String) {
        store.execute {
            // Every recording is stopped before any is deleted; the list is read again for the
            // deletes.
            db.recordings(accountKey).forEach { engine.stop(it.id) }
            db.recordings(accountKey).forEach { engine.delete(it.id) }
            db.deleteAccount(accountKey)
            // refresh reloads for account(), which need not be accountKey.
            refresh()
        }
    }

    /**
     * True when [startMin, endMin) in [zone] often falls into the sleep gaps
     * recorded over the last 15 days. Runs on the store executor.
     */
    fun oftenAsleep(zone: String, startMin: Int, endMin: Int, done: (Boolean) -> Unit) {
        store.execute {
            val now = clock()
            val asleep = runCatching {
                // 1_296_000_000 ms is 15 × 86_400_000. A bad zone yields false.
                val gaps = db.sleepGaps(now - 1_296_000_000L)
                oftenAsleep(gaps, ZoneId.of(zone), startMin, endMin, now)
            }.getOrDefault(false)
            main.execute { done(asleep) }
        }
    }

    companion object {
        /** How far ahead overlaps are checked. */
        const val HORIZON_MS = 14L * 24 * 60 * 60 * 1000
        /** How far back the first occurrence is searched. */
        private const val OVERNIGHT_MS = 24L * 60 * 60 * 1000
        const val MAX_NAME = 120
    }
}
