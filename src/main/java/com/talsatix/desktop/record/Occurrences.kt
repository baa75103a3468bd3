package com.talsatix.desktop.record

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** Mon=bit0…Sun=bit6. */
fun dayBit(d: DayOfWeek): Int = 1 shl (d.value - 1)

const val WEEKDAY_MASK = 0b0011111 // Mon..Fri

/** Capture margins (ms) around the show: 2 min lead, 5 min tail. */
const val PAD_BEFORE_MS = 2 * 60 * 1000L
const val PAD_AFTER_MS = 5 * 60 * 1000L

/**
 * Pure expansion of a [ScheduleRow] into concrete, absolute-time
 * [Occurrence]s in the schedule's IANA zone, falling back to the system zone.
 */
object Occurrences {
    private const val LOOKAHEAD_DAYS = 8L

    /**
     * An unknown or malformed zone id falls back to the system zone instead of failing.
     */
    private fun zone(s: ScheduleRow): ZoneId =
        runCatching { ZoneId.of(s.zone) }.getOrElse { ZoneId.systemDefault() }

    private fun runsOn(s: ScheduleRow, d: LocalDate, first: LocalDate): Boolean = when (s.repeat) {
        Repeat.ONCE -> d == first
        Repeat.WEEKDAYS -> dayBit(d.dayOfWeek) and WEEKDAY_MASK != 0
        Repeat.WEEKLY -> d.dayOfWeek == first.dayOfWeek
        Repeat.DAYS -> dayBit(d.dayOfWeek) and s.days != 0
    }

    /** The occurrence on local date [d], or null if it doesn't run then. */
    fun on(s: ScheduleRow, d: LocalDate): Occurrence? {
        val z = zone(s)
        // An unparseable date or time yields no occurrence rather than an error.
        val first = runCatching { LocalDate.parse(s.firstDate) }.getOrNull() ?: return null
        if (d < first || !runsOn(s, d, first)) return null
        val start = runCatching { LocalTime.parse(s.startLocal) }.getOrNull() ?: return null
        val end = runCatching { LocalTime.parse(s.endLocal) }.getOrNull() ?: return null
        val startZ = ZonedDateTime.of(d, start, z)
        var endZ = ZonedDateTime.of(d, end, z)
        // an end at or before the start rolls past midnight
        if (!endZ.isAfter(startZ) || end <= start) endZ = ZonedDateTime.of(d.plusDays(1), end, z)
        // Equal start and end times give a full-day show; any span still not positive is dropped.
        if (!endZ.toInstant().isAfter(startZ.toInstant())) return null
        val showStart = startZ.toInstant().toEpochMilli()
        val showEnd = endZ.toInstant().toEpochMilli()
        return Occurrence(
            scheduleId = s.id,
            startMs = if (s.pad) showStart - PAD_BEFORE_MS else showStart,
            endMs = if (s.pad) showEnd + PAD_AFTER_MS else showEnd,
            showStartMs = showStart,
            showEndMs = showEnd,
        )
    }

    /** Occurrences overlapping [fromMs, toMs). Includes prev-day crossings. */
    fun between(s: ScheduleRow, fromMs: Long, toMs: Long): List<Occurrence> {
        if (s.deleted || !s.enabled || toMs <= fromMs) return emptyList()
        val z = zone(s)
        // Two days back catches shows from earlier days that cross midnight into the window; one
        // day past the end catches padded starts before midnight.
        var d = Instant.ofEpochMilli(fromMs).atZone(z).toLocalDate().minusDays(2)
        val last = Instant.ofEpochMilli(toMs).atZone(z).toLocalDate().plusDays(1)
        val out = mutableListOf<Occurrence>()
        while (!d.isAfter(last)) {
            // Overlap is half-open: an occurrence ending exactly at fromMs is excluded.
            on(s, d)?.let { o ->
                if (o.endMs > fromMs && o.startMs < toMs) out.add(o)
            }
            d = d.plusDays(1)
        }
        return out.sortedBy { it.startMs }
    }

    /** Next occurrence that hasn't ENDED by [nowMs] (so a currently-live
     * show still shows). */
    fun next(s: ScheduleRow, nowMs: Long): Occurrence? {
        if (s.deleted || !s.enabled) return null
        if (s.repeat == Repeat.ONCE) {
            val d = runCatching { LocalDate.parse(s.firstDate) }.getOrNull() ?: return null
            return on(s, d)?.takeIf { it.endMs > nowMs }
        }
        val z = zone(s)
        var d = Instant.ofEpochMilli(nowMs).atZone(z).toLocalDate().minusDays(2)
        // Scans 11 days from two days back, e.g. now on a Wednesday covers Monday through Friday
        // of the next week.
        val limit = d.plusDays(LOOKAHEAD_DAYS + 3)
        var best: Occurrence? = null
        while (!d.isAfter(limit)) {
            // The earliest start wins, so a show still running from yesterday beats today's.
            on(s, d)?.let { if (it.endMs > nowMs && (best == null || it.startMs < best!!.startMs)) best = it }
            d = d.plusDays(1)
        }
        return best
    }

    /** All occurrences of all [schedules] in the window, in time order. */
    fun due(schedules: List<ScheduleRow>, fromMs: Long, toMs: Long): List<Occurrence> =
        schedules.flatMap { between(it, fromMs, toMs) }.sortedBy { it.startMs }
}
