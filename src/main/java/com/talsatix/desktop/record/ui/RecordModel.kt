package com.talsatix.desktop.record.ui

import com.talsatix.desktop.record.Repeat
import com.talsatix.desktop.record.ScheduleDraft
import com.talsatix.desktop.record.dayBit
import com.talsatix.shared.station.StationGuide
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// Planning and formatting logic of the record flow. Times on the sheet are
// station minutes of day; they convert to the viewing zone only for display.

const val SNAP_MIN = 5              // 5-min grid
const val EDGE_SNAP_MIN = 3         // magnetic pull to a programme edge
const val MIN_LENGTH_MIN = 5        // shortest cut worth saving
const val DAY_MIN = 24 * 60         // fixed station frame, never a clock reading
/**
 * 30 * 60 = 1800 minutes.
 */
const val TIMELINE_MIN = 30 * 60    // 24 h plus a +6 h bleed for cross-midnight shows
const val MAX_LENGTH_MIN = 720 // 12 h
const val SLEEP_DAYS_MIN = 3        // "often asleep at this hour" after 3 of the last 14 days

/** A [StationGuide]'s slots falling on [date]: a dated slot matches its date, a
 * recurring one its weekday (Mon=0..Sun=6). Sorted by start minute. */
fun guideForDate(guide: StationGuide, date: LocalDate): List<GuideBlock> {
    // Dated slots match only by their ISO date string and never by weekday.
    return guide.slots
        .filter { if (it.date != null) it.date == date.toString() else it.day == date.dayOfWeek.value - 1 }
        .map { GuideBlock(it.showId, it.name, it.startMin, it.endMin) }
        .sortedBy { it.startMin }
}

/** Magnetic snap of one edge. A programme boundary within [EDGE_SNAP_MIN] wins;
 * else the 5-min grid. */
fun snapMinutes(raw: Int, edges: List<Int>): Int {
    val edge = edges.minByOrNull { kotlin.math.abs(it - raw) }
    // A programme edge within 3 minutes wins even when a grid point is nearer; with no edges, only
    // the grid applies.
    if (edge != null && kotlin.math.abs(edge - raw) <= EDGE_SNAP_MIN) return edge
    // raw / 5 never has a .5 fraction, so no ties: 12 → 10, 13 → 15.
    return (raw / SNAP_MIN.toDouble()).roundToInt() * SNAP_MIN
}

/** "17:05" / "05:05 pm" → minute of day, or null if unparseable. */
fun parseClock(text: String): Int? {
    val s = text.trim().uppercase().replace(" ", "")
    val pm = s.endsWith("PM")
    val am = s.endsWith("AM")
    val core = if (pm || am) s.dropLast(2) else s
    val parts = core.split(':', '.')
    // Both ':' and '.' separate fields, so "17.05" parses too, while "17:05:00" or a bare "1705"
    // is rejected.
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    if (m !in 0..59) return null
    val hour = when {
        // 12-hour input: h % 12 turns 12 into 0, so "12:30 am" is 30 and "12:30 pm" is 750; "05:05
        // pm" gives 17 * 60 + 5 = 1025.
        pm || am -> if (h !in 1..12) return null else h % 12 + if (pm) 12 else 0
        else -> if (h !in 0..23) return null else h
    }
    return hour * 60 + m
}

/** 24 h clock of a minute of day (05:00, 23:00), wrapped into one day. */
fun hhmm(min: Int): String {
    // Double modulo so negative minutes wrap as well: -30 → 1410 → "23:30", and 1500 → 60 →
    // "01:00".
    val m = ((min % DAY_MIN) + DAY_MIN) % DAY_MIN
    return "%02d:%02d".format(m / 60, m % 60)
}

/** Station minute on [date] → the instant in [zone]. Minutes past 24 h run
 * onto the next day ("28:00" = 04:00 next day). */
fun localInstant(date: LocalDate, min: Int, zone: ZoneId): ZonedDateTime =
    ZonedDateTime.of(
        date.plusDays((min / DAY_MIN).toLong()),
        LocalTime.of((min % DAY_MIN) / 60, min % 60),
        zone,
    )

/**
 * The localized SHORT style decides between a 12-hour and a 24-hour clock.
 */
private fun shortTime(locale: Locale): DateTimeFormatter =
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)

/** The instant shown in the viewing zone. */
fun localClock(date: LocalDate, min: Int, station: ZoneId, local: ZoneId, locale: Locale): String =
    localInstant(date, min, station).withZoneSameInstant(local).format(shortTime(locale))

/** The instant shown in the station's zone. */
fun stationClock(date: LocalDate, min: Int, station: ZoneId, locale: Locale): String =
    localInstant(date, min, station).format(shortTime(locale))

/** Whether the two zones have different UTC offsets at noon on [date]. */
fun offsetsDiffer(date: LocalDate, station: ZoneId, local: ZoneId): Boolean {
    // Offsets are compared only at this one wall-clock time, so a change later that day goes
    // unnoticed.
    val at = date.atTime(12, 0)
    return station.rules.getOffset(at.atZone(station).toInstant()) !=
        local.rules.getOffset(at.atZone(local).toInstant())
}

/** Rough size estimate at 16 000 bytes per second. */
fun estimateBytes(lengthMin: Int): Long = lengthMin * 60L * 16_000L

/** The programme name when the box starts inside one, else "station · time". */
fun autoName(
    station: String,
    blocks: List<GuideBlock>,
    form: RecordForm,
    whenText: String,
): String = blocks.firstOrNull { form.range.start >= it.startMin && form.range.start < it.endMin }?.name
    ?: "$station · $whenText"

/** "Sun 22:05": short weekday name plus the station clock. */
fun weekdayClock(date: LocalDate, min: Int, zone: ZoneId, locale: Locale): String {
    val day = date.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, locale)
    return "$day ${stationClock(date, min, zone, locale)}"
}

/** Domain [ScheduleDraft] from the sheet, in the station's frame. [zone] is the
 * station's zone. */
fun draftOf(station: PickStation, zone: ZoneId, form: RecordForm, optOut: Boolean): ScheduleDraft {
    val (repeat, mask) = when (form.repeat) {
        RepeatChoice.ONCE -> Repeat.ONCE to 0
        RepeatChoice.WEEKDAYS -> Repeat.WEEKDAYS to 0b0011111
        RepeatChoice.WEEKLY -> Repeat.WEEKLY to 0
        RepeatChoice.CUSTOM -> Repeat.DAYS to form.days
    }
    // A blank name falls back to the station name.
    val sequence = form.name.ifBlank { station.name }
    return ScheduleDraft(
        station.id,
        station.slug,
        station.name,
        station.logo,
        zone.id,
        hhmm(form.range.start),
        hhmm(form.range.end),
        form.date.toString(),
        repeat,
        mask,
        form.pad,
        sequence,
        form.showId,
        optOut,
    )
}

/** Day mask holding only [date]'s weekday. */
fun defaultDays(date: LocalDate): Int = dayBit(date.dayOfWeek)

/** [count] consecutive dates starting at [today]. */
fun chipDates(today: LocalDate, count: Int = 7): List<LocalDate> =
    (0 until count).map { today.plusDays(it.toLong()) }

/** The calendar date at [nowMs] in [zone]. */
fun stationToday(nowMs: Long, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()

/** (narrow, full) weekday names, Monday first. */
fun weekdayLetters(locale: Locale): List<Pair<String, String>> =
    DayOfWeek.values().map { it.getDisplayName(TextStyle.NARROW, locale) to it.getDisplayName(TextStyle.FULL, locale) }

/** True when the window [startMin]..[endMin] overlapped a gap on at least
 * [SLEEP_DAYS_MIN] of the last 14 days. */
fun oftenAsleep(gaps: List<Pair<Long, Long>>, zone: ZoneId, startMin: Int, endMin: Int, nowMs: Long): Boolean {
    val today = stationToday(nowMs, zone)
    var days = 0
    // Day 0 is today, counted even if the window is still ahead.
    for (back in 0 until 14) {
        val d = today.minusDays(back.toLong())
        // An endMin past DAY_MIN runs onto the next day, so windows crossing midnight are checked
        // in full.
        val from = localInstant(d, startMin, zone).toInstant().toEpochMilli()
        val to = localInstant(d, endMin, zone).toInstant().toEpochMilli()
        // Strict comparisons: a gap that only touches the window edge does not count.
        if (gaps.any { (a, b) -> a < to && b > from }) days++
    }
    return days >= SLEEP_DAYS_MIN
}

/** A local clock minute converted to station minutes from [date]'s station
 * midnight, choosing among the previous, same and next local day the one
 * closest to [near]. */
fun stationMinFromLocal(date: LocalDate, localMin: Int, station: ZoneId, local: ZoneId, near: Int): Int {
    val midnight = date.atStartOfDay(station)
    // With equal distance to [near], minByOrNull keeps the first candidate, so the earlier local
    // day wins.
    return (-1L..1L).map { off ->
        val at = ZonedDateTime.of(date.plusDays(off), LocalTime.of(localMin / 60, localMin % 60), local)
        // Measured from the station midnight of [date], so the result can be negative or pass
        // DAY_MIN when the local clock lands on a neighbouring station day.
        Duration.between(midnight, at.withZoneSameInstant(station)).toMinutes().toInt()
    }.minByOrNull { abs(it - near) } ?: localMin
}

/** The place part of a zone id ("America/New_York" → "New York"). */
fun placeOf(zone: ZoneId): String =
    zone.id.substringAfterLast('/').replace('_', ' ')
