package com.talsatix.desktop.record.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talsatix.app.ui.OcRow
import com.talsatix.desktop.record.RecReason
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.desktop.record.Repeat
import com.talsatix.desktop.record.UpcomingRow
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

import kotlin.ranges.coerceAtLeast

private fun elapsed(ms: Long): String {
    // Negative input clamps to 0 seconds. Example: 3_725_000 ms gives "1:02:05", and 125_000 ms
    // gives "02:05".
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}

/** Row for a finished recording that is ready to play. */
@Composable
internal fun ReadyRow(r: RecordingRow, gaps: Int, flow: RecordFlow, locale: Locale, zone: ZoneId, more: () -> Unit) {
    val date = remember(r.occurrenceStart, locale) {
        DateTimeFormatter.ofPattern("EEE d MMM", locale)
            .format(Instant.ofEpochMilli(r.occurrenceStart).atZone(zone))
    }
    val notes = readyNotes(r, gaps, flow.env.now())
    // Whole minutes, truncated, so a duration under one minute gives 0.
    val minutes = (r.durationMs / 60_000).toInt()
    OcRow(
        title = r.name,
        meta = ocString(OcStr.desktop_record_ready_line, r.stationName, date),
        logo = r.stationLogo,
        planned = true,
        art = flow.onPlay?.let { p ->
            @Composable {
                if (r.recording) {
                    // Shows the stream's current art, not a per-song image.
                    FullArt(listOf(r.image), Modifier.matchParentSize(), dim = 0.3f)
                }
                Image(painterResource("desktop/play.svg"), null,
                    modifier = Modifier.size(18.dp).clickable { p(r) },
                    colorFilter = ColorFilter.tint(if (r.recording) Color.White else T.TextPri))
            }
        },
        menu = {
            IconButton(onClick = more) {
                Icon(Icons.Default.MoreVert, contentDescription = r.name)
            }
        },
        trail = {
            if (r.recording) {
                val el = elapsed(r.recordedMs)
                val tag = if (r.paused) ocString(OcStr.desktop_record_state_paused) else ocString(OcStr.desktop_record_state_recording)
                // With 0 minutes the open variant is used, which shows no total length.
                Text(
                    if (minutes > 0) ocString(OcStr.desktop_record_trail_recording, tag, el, durationText(minutes))
                    else ocString(OcStr.desktop_record_trail_recording_open, tag, el),
                    fontSize = 11.sp, color = T.Accent,
                )
                // Fraction of recorded seconds over planned seconds. Example: 15 minutes recorded
                // of 60 gives 0.25.
                LinearProgressIndicator(
                    progress = { r.recordedMs / 1000f / (minutes * 60f) },
                    color = T.Accent, trackColor = T.Accent.copy(alpha = 0.18f),
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
            } else {
                durationText(minutes)?.let { Text(it, fontSize = 11.sp, color = T.TextSec) }
            }
            progressText(r, minutes)?.let { Text(it, fontSize = 11.sp, color = T.TextSec) }
            Column(horizontalAlignment = Alignment.End,
                modifier = Modifier.padding(top = 2.dp)) {
                notes.forEach { Text(it, fontSize = 10.sp, color = T.TextTer) }
            }
        },
    )
}

private fun Modifier.matchParentSize(): Modifier = fillMaxSize()

@Composable
private fun progressText(r: RecordingRow, minutes: Int): String? {
    // No progress line is shown until some playback has been recorded.
    if (r.playedMs <= 0) return null
    return ocString(OcStr.desktop_record_ready_progress, durationText((r.playedMs / 60_000).toInt()), durationText(minutes))
}

@Composable
private fun readyNotes(r: RecordingRow, gaps: Int, nowMs: Long): List<String> {
    val out = mutableListOf<String>()
    if (r.kept) {
        out.add(ocString(OcStr.desktop_record_ready_kept))
    } else {
        // Days left of the 30-day retention, rounded up.
        val left = (r.endedAt + 2_592_000_000L - nowMs + 86_400_000L - 1) / 86_400_000L
        // Notes appear only in the last week. Further overdue rows give a negative value and show
        // nothing.
        if (left in 0L until 7L) {
            // A left of 0 still reads as 1 day, never 0.
            val days = left.toInt().coerceAtLeast(1)
            out.add(ocPlural(OcPlural.desktop_record_ready_deletes_in, days, days))
        }
    }
    // Gap and basic notes are added regardless of whether the recording is kept.
    if (gaps > 0) out.add(ocPlural(OcPlural.desktop_record_ready_gaps, gaps, gaps))
    if (r.basic) out.add(ocString(OcStr.desktop_record_ready_basic))
    return out
}

@Composable
fun upcomingLine(u: UpcomingRow, nowMs: Long, zone: ZoneId, locale: Locale): String {
    val at = Instant.ofEpochMilli(u.next.showStartMs).atZone(zone)
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val tm = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(at)
    val d = at.toLocalDate()
    val day = when {
        d == today -> ocString(
            if (at.hour >= 18) OcStr.desktop_record_when_tonight else OcStr.desktop_record_when_today, tm)
        // Days are compared as calendar dates in the given zone, not as 24-hour spans. Every other
        // date, past or further ahead, shows only the weekday name.
        d == today.plusDays(1) -> ocString(OcStr.desktop_record_when_tomorrow, tm)
        else -> ocString(OcStr.desktop_record_when_day,
            at.dayOfWeek.getDisplayName(TextStyle.SHORT, locale), tm)
    }
    val rep = when (u.schedule.repeat) {
        Repeat.ONCE -> null
        Repeat.WEEKDAYS -> OcStr.desktop_record_repeat_weekdays
        Repeat.WEEKLY -> OcStr.desktop_record_repeat_weekly
        Repeat.DAYS -> OcStr.desktop_record_repeat_custom
    }
    // One-off schedules show the day text alone, and repeating ones add the repeat label.
    return if (rep == null) day else ocString(OcStr.desktop_record_when_repeat, day, ocString(rep))
}

/** A technical reason code mapped to human words. */
@Composable
fun reasonText(reason: RecReason?): String = ocString(when (reason) {
    RecReason.DISK_FULL -> OcStr.desktop_record_os_reason_disk_full
    RecReason.NO_NETWORK -> OcStr.desktop_record_os_reason_network
    RecReason.STORAGE_CAP -> OcStr.desktop_record_os_reason_cap_reached
    // These two codes share one message.
    RecReason.PLATFORM_STOP, RecReason.OS_CAP -> OcStr.desktop_record_os_reason_unsupported
    RecReason.OPTED_OUT -> OcStr.desktop_record_reason_opted_out
    RecReason.UNAVAILABLE -> OcStr.desktop_record_reason_unavailable
    RecReason.ASLEEP -> OcStr.desktop_record_reason_asleep
    RecReason.APP_NOT_RUNNING -> OcStr.desktop_record_reason_app_not_running
    RecReason.CONCURRENCY -> OcStr.desktop_record_reason_concurrency
    // A missing reason falls back to the network text.
    null -> OcStr.desktop_record_os_reason_network
})
