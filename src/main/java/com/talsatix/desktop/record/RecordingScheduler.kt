package com.talsatix.desktop.record

import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.power.SleepInhibit
import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Drives scheduled recordings from [clock] and the last persisted tick: marks missed occurrences,
 * starts due ones and re-checks station opt-out. Runs at a fixed delay on the lane given to [start].
 */
class RecordingScheduler(
    private val db: RecordingDb,
    private val engine: RecordingEngine,
    private val account: () -> String,
    private val stations: StationReader,
    private val inhibit: SleepInhibit,
    private val notices: RecordingNotices,
    private val tickStore: TickStore,
    private val allowed: () -> Boolean = { true },   // gate for loading and starting schedules
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onChange: () -> Unit = {},           // called when recordings change
    private val log: (String) -> Unit = { OcLog.line("OcRecord", it) },
) {
    private var previous: Long? = null
    private var persisted: Long? = null
    private var launched = false
    private var lastSavedAt = 0L
    private var lastSweepAt = 0L
    private var holding = false

    // (schedule id, occurrence start) pairs already resolved.
    private val known = HashSet<Pair<String, Long>>()
    // (schedule, occurrence start) → why it has not started yet + when we last tried.
    private val pending = HashMap<Pair<String, Long>, Pending>()
    // recording id → (station slug, when to re-read opt_out).
    private val reread = HashMap<String, Pair<String, Long>>()

    private var future: ScheduledFuture<*>? = null

    @Synchronized
    fun start(lane: ScheduledExecutorService) {
        if (future != null) return
        // The task is wrapped in runCatching because an exception escaping a
        // scheduleWithFixedDelay task cancels all later runs; one failed tick must not stop the
        // scheduler.
        future = lane.scheduleWithFixedDelay(
            { runCatching { tick() }.onFailure { log("tick failed ${it.javaClass.simpleName}") } },
            0L, TICK_MS, TimeUnit.MILLISECONDS,
        )
    }

    @Synchronized
    fun stop() {
        future?.cancel(false)
        future = null
        // The last tick time is saved so the next launch can mark occurrences missed while closed.
        // A write failure must not skip releasing the inhibit.
        runCatching { tickStore.write(clock()) }
        if (holding) { inhibit.release(); holding = false }
    }

    @Synchronized
    fun tick() {
        val now = clock()
        // First tick of the session: recover, sweep, and load the previous process's tick time.
        if (!launched) {
            launched = true
            persisted = tickStore.read()
            engine.recover()
            engine.sweep()
            lastSweepAt = now
        }

        // On the first tick of a process, previous is null, so the tick time saved by the last
        // process is used. Occurrences that ended while the app was closed are then marked missed.
        val prev = previous ?: persisted
        // Sleep is detected only between ticks of this process. A gap across a restart is reported
        // as APP_NOT_RUNNING, not ASLEEP.
        val slept = previous != null && now - previous!! > SLEEP_GAP_MS
        if (slept) db.addSleepGap(previous!!, now)

        // While allowed() is false the list is empty, so nothing is marked missed. previous still
        // advances, so that stretch is never marked later.
        var schedules = if (allowed()) db.schedules(account()).filter { it.enabled && !it.deleted } else emptyList()
        // A clock moved backwards (prev > now) marks nothing. The window is capped: if prev was 20
        // days ago, from becomes now - 14 days.
        if (prev != null && prev <= now) {
            markMissed(schedules, maxOf(prev, now - LOOKBACK_MS), now, slept)
        }
        if (allowed()) {
            startDue(schedules, now)
            recheckOptOut(now)
        }

        syncInhibit()

        if (now - lastSweepAt >= DAY_MS) {
            engine.sweep(); lastSweepAt = now
            onChange()
        }
        // Saved at most once a minute, so the persisted time can lag the last tick by up to a
        // minute.
        if (now - lastSavedAt >= MINUTE_MS) {
            tickStore.write(now)
            lastSavedAt = now
        }
        previous = now
    }

    /** Marks every unresolved occurrence that ended between [from] and [now], and did not start
     *  before the schedule was created, as MISSED. */
    private fun markMissed(schedules: List<ScheduleRow>, from: Long, now: Long, asleep: Boolean) {
        var rows = 0
        var allAsleep = true
        for (s in schedules) {
            for (o in Occurrences.between(s, from, now)) {
                // Skips occurrences still running and any that started before the schedule
                // existed.
                if (o.endMs > now || o.startMs < s.createdAt) continue
                val key = s.id to o.startMs
                if (key in known) continue
                // A reason recorded while the occurrence waited, such as NETWORK, takes precedence
                // over ASLEEP or APP_NOT_RUNNING.
                val reason = pending.remove(key)?.reason ?: if (asleep) RecReason.ASLEEP else RecReason.APP_NOT_RUNNING
                if (db.insertRecording(row(s, o, RecState.MISSED, reason, now))) {
                    rows++
                    if (reason != RecReason.ASLEEP) allAsleep = false
                }
                // The key is resolved even if the insert returned false, so it is not attempted
                // again this session.
                known += key
            }
        }
        if (rows > 0) {
            log("missed n=$rows")
            onChange()
            // One grouped notice, however many occurrences were missed.
            notices.missed(rows, allAsleep)
        }
    }

    /** Starts occurrences that are due and not yet resolved. */
    private fun startDue(schedules: List<ScheduleRow>, now: Long) {
        for (s in schedules) {
            // The one-millisecond window returns only occurrences around now; later ones are
            // skipped below.
            for (o in Occurrences.between(s, now, now + 1)) {
                if (o.startMs > now) continue
                val key = s.id to o.startMs
                if (key in known) continue
                val p = pending[key]
                // A concurrency wait is retried every tick. Other waits retry at most every
                // RETRY_MS, which is about every other 15 s tick.
                if (p != null && p.reason != RecReason.CONCURRENCY_LIMIT && now - p.lastTryAt < RETRY_MS) continue
                tryStart(s, o, key, now)
            }
        }
    }

    private fun tryStart(s: ScheduleRow, o: Occurrence, key: Pair<String, Long>, now: Long) {
        // The two-recording limit is checked before the station is read, so no network call is
        // made when full.
        if (engine.activeCount() >= 2) { waitFor(key, now, RecReason.CONCURRENCY_LIMIT); return }
        // The opt-out check uses a fresh station read; the schedule's copy is the fallback.
        val page = stations.read(s.stationSlug)
        val optOut = page?.optOut ?: s.optOut
        if (page != null && s.optOut != page.optOut) {
            db.upsertSchedule(s.copy(optOut = page.optOut, optOutCheckedAt = now, updatedAt = now))
        }
        // Opt-out is decided before the null-page check. If the read failed but the stored copy
        // says opted out, the occurrence is still blocked.
        if (optOut) {
            db.insertRecording(row(s, o, RecState.BLOCKED, RecReason.OPTED_OUT, now))
            known += key; pending.remove(key); onChange()
            log("record blocked reason=OPTED_OUT")
            return
        }
        if (page == null) { waitFor(key, now, RecReason.NETWORK); return }
        val url = page.streamUrl
        if (url == null) { waitFor(key, now, RecReason.STATION_UNAVAILABLE); return }

        val req = RecordRequest(
            account = s.account, scheduleId = s.id, occurrenceStart = o.startMs, occurrenceEnd = o.endMs,
            stationId = s.stationId, stationSlug = s.stationSlug, stationName = s.stationName,
            stationLogo = s.stationLogo, name = s.name, url = url,
        )
        when (val r = engine.start(req)) {
            is StartResult.Started -> {
                known += key; pending.remove(key)
                // Example: starting at 90 000 ms after the occurrence start records a LATE marker
                // carrying 90 000.
                val late = now - o.startMs
                if (late > LATE_MS) db.addMarker(MarkerRow(r.id, 0L, MarkerKind.LATE, null, late))
                reread[r.id] = s.stationSlug to (now + OPT_OUT_REREAD_MS)
                db.recording(r.id)?.let { notices.started(it) }
                log("record started late=${late > LATE_MS}")
            }
            StartResult.Busy -> waitFor(key, now, RecReason.CONCURRENCY_LIMIT)
            StartResult.Duplicate -> { known += key; pending.remove(key) }
            is StartResult.Failed -> {
                known += key; pending.remove(key)
                db.recording(r.id)?.let { notices.failed(it) }
            }
        }
        onChange()
    }

    /** Re-reads a station's opt-out about a minute after a recording started; if set, the recording is blocked. */
    private fun recheckOptOut(now: Long) {
        // Iterates over a copy because entries are removed inside the loop.
        for ((id, watch) in reread.toList()) {
            val r = db.recording(id)
            if (r == null || r.state != RecState.RECORDING) { reread.remove(id); continue }
            if (now < watch.second) continue
            // A failed read keeps the watch, so it is retried on the next tick.
            val page = stations.read(watch.first) ?: continue   // nothing to decide on; try again later
            reread.remove(id)
            if (page.optOut) {
                engine.block(id, RecReason.OPTED_OUT)
                db.schedule(r.scheduleId ?: "")?.let {
                    db.upsertSchedule(it.copy(optOut = true, optOutCheckedAt = now, updatedAt = now))
                }
                log("record blocked reason=OPTED_OUT late=true")
            }
        }
    }

    private fun syncInhibit() {
        if (engine.activeCount() > 0) {
            val name = db.recordings(state = RecState.RECORDING).firstOrNull()?.name ?: ""
            // hold is called on every tick while anything records, and holding follows its result.
            holding = inhibit.hold(name)
        } else if (holding) {
            inhibit.release(); holding = false
        }
    }

    private fun row(s: ScheduleRow, o: Occurrence, state: RecState, reason: RecReason, now: Long) = RecordingRow(
        UUID.randomUUID().toString(),
        s.id, s.account, o.startMs, o.endMs,
        s.stationId, s.stationSlug, s.stationName,
        s.stationLogo, s.name, state, reason,
        now, now, 0L, 0L, null, null, false, false, 0L, now,
    )

    private fun waitFor(key: Pair<String, Long>, now: Long, reason: RecReason) {
        val p = pending.getOrPut(key) { Pending(reason, now) }
        p.reason = reason
        p.lastTryAt = now
    }

    private class Pending(var reason: RecReason, var lastTryAt: Long)

    companion object {
        const val TICK_MS = 15_000L        // tick period
        const val SLEEP_GAP_MS = 120_000L  // a tick going quiet this long = suspended
        const val LATE_MS = 60_000L        // starting this far late adds a LATE marker
        const val OPT_OUT_REREAD_MS = 60_000L
        const val RETRY_MS = 30_000L       // retry a waiting occurrence at most this often
        const val MINUTE_MS = 60_000L
        const val DAY_MS = 86_400_000L
        const val LOOKBACK_MS = 14 * DAY_MS  // how far back missed occurrences are looked for
    }
}
