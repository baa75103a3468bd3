package com.talsatix.desktop.record.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.OcTextField
import com.talsatix.desktop.record.RecordingsController
import com.talsatix.desktop.record.Repeat
import com.talsatix.desktop.record.ScheduleResult
import com.talsatix.desktop.record.UpcomingRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The add/edit record sheet: a date chip, start and end times (typed in the viewing zone, kept in
 * station minutes), the timeline over the station's guide, repeat, padding and the name, with
 * the station clock beside the local one, a size estimate and the 12 h limit. Saving goes through
 * the controller; its refusals show as notes.
 */
@Composable
fun RecordSheet(flow: RecordFlow, station: PickStation, edit: UpcomingRow?, prefill: GuidePrefill?, onDismiss: () -> Unit) {
    val env = flow.env
    val local = remember { env.zone() }
    val locale = remember { env.locale() }
    val zone = remember(edit) { edit?.schedule?.zone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: local }
    val today = remember(zone) { stationToday(env.now(), zone) }
    var facts by remember(station) { mutableStateOf(StationFacts.LOADING) }
    LaunchedEffect(station) { flow.guide.load(station) { facts = it } }
    var form by remember(edit, prefill) { mutableStateOf(firstForm(edit, prefill, zone, env.now(), today)) }
    var result by remember { mutableStateOf<ScheduleResult?>(null) }
    var asleep by remember { mutableStateOf(false) }
    val h12 = remember(locale) {
        DateTimeFormatterBuilder.getLocalizedDateTimePattern(null, FormatStyle.SHORT, IsoChronology.INSTANCE, locale).contains('a')
    }
    fun localMin(min: Int) = localInstant(form.date, min, zone).withZoneSameInstant(local).let { it.hour * 60 + it.minute }

    OcBottomSheet(onDismiss = onDismiss, title = ocString(OcStr.desktop_record_sheet_title, station.name)) {
        // What follows the form is worked out here, where the sheet host draws it: a value taken
        // outside would reach the host a frame late and undo the last key typed.
        // The next day's early programmes fill the 6 h bleed past midnight.
        val blocks = remember(facts, form.date) {
            guideForDate(facts.guide, form.date) + guideForDate(facts.guide, form.date.plusDays(1))
                .map { it.copy(startMin = it.startMin + DAY_MIN, endMin = it.endMin + DAY_MIN) }
                .filter { it.startMin < TIMELINE_MIN }
        }
        val name = if (form.nameEdited) form.name
        else autoName(station.name, blocks, form, weekdayClock(form.date, form.range.start, zone, locale))
        val draft = draftOf(station, zone, form.copy(name = name), facts.optOut)
        LaunchedEffect(draft) { flow.controller.check(draft, edit?.schedule?.id) { result = it } }
        LaunchedEffect(zone, form.range) { flow.controller.oftenAsleep(zone.id, form.range.start, form.range.end) { asleep = it } }
        val tooLong = form.range.length > MAX_LENGTH_MIN
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            if (edit != null) EditRunning(flow, edit, Modifier.padding(horizontal = OcDimens.screenPadding))
            val dayFmt = remember(locale) { DateTimeFormatter.ofPattern("EEE d", locale) }
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = OcDimens.screenPadding),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                for (d in chipDates(today)) {
                    FilterChip(form.date == d, { form = form.copy(date = d) }, { Text(dayFmt.format(d)) })
                }
            }
            ClockField(ocString(OcStr.desktop_record_start), fieldClock(localMin(form.range.start), h12), h12, "record-start") { m ->
                form = form.copy(range = form.range.moveStart(stationMinFromLocal(form.date, m, zone, local, form.range.start)))
            }
            ClockField(ocString(OcStr.desktop_record_end), fieldClock(localMin(form.range.end), h12), h12, "record-end") { m ->
                val end = stationMinFromLocal(form.date, m, zone, local, form.range.end)
                form = form.copy(range = form.range.moveEnd(if (end <= form.range.start) end + DAY_MIN else end))
            }
            if (offsetsDiffer(form.date, zone, local)) {
                val clocks = stationClock(form.date, form.range.start, zone, locale) + " – " + stationClock(form.date, form.range.end, zone, locale)
                Note(ocString(OcStr.desktop_record_station_time, clocks, placeOf(zone)))
            }
            RecordTimeline(
                range = form.range,
                blocks = blocks,
                startLabel = ocString(OcStr.desktop_record_start),
                endLabel = ocString(OcStr.desktop_record_end),
                startText = localClock(form.date, form.range.start, zone, local, locale),
                endText = localClock(form.date, form.range.end, zone, local, locale),
                hourText = { localClock(form.date, it, zone, local, locale) },
                onRange = { form = form.copy(range = it) },
                modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
            )
            RepeatChoices(form, locale) { form = it }
            SwitchRow(ocString(OcStr.desktop_record_pad), form.pad) { form = form.copy(pad = it) }
            OcTextField(
                name,
                { form = form.copy(name = it.take(RecordingsController.MAX_NAME), nameEdited = true) },
                ocString(OcStr.desktop_record_name),
                "record-name",
            )
            Note(ocString(OcStr.desktop_record_size, sizeText(estimateBytes(form.range.length + if (form.pad) 7 else 0))))
            val refusal = when {
                facts.optOut || result == ScheduleResult.OptedOut -> OcStr.desktop_record_reason_opted_out
                facts.refusal != null -> OcStr.desktop_record_os_reason_unsupported
                tooLong || result == ScheduleResult.TooLong -> OcStr.desktop_record_too_long
                result == ScheduleResult.Overlap -> OcStr.desktop_record_overlap
                result == ScheduleResult.Invalid -> OcStr.desktop_record_invalid
                else -> null
            }
            refusal?.let { Note(ocString(it), MaterialTheme.colorScheme.error) }
            if (asleep) Note(ocString(OcStr.desktop_record_often_asleep))
            flow.autostart?.let {
                var on by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) { flow.autostartState { on = it } }
                SwitchRow(ocString(OcStr.desktop_record_autostart), on) { on = it; flow.setAutostart(it) }
            }
            Button(
                onClick = {
                    val done: (ScheduleResult) -> Unit = { r ->
                        when (r) {
                            is ScheduleResult.Ok -> onDismiss()
                            ScheduleResult.NeedsConsent -> flow.begin(station, edit, prefill)
                            else -> result = r
                        }
                    }
                    if (edit != null) flow.controller.update(edit.schedule.id, draft, done) else flow.controller.schedule(draft, done)
                },
                enabled = facts.loaded && !facts.optOut && facts.refusal == null && !tooLong,
                modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding)
                    .heightIn(min = OcDimens.minTouch).ocTestId(RecordTestIds.SCHEDULE),
            ) { Text(ocString(if (edit != null) OcStr.desktop_record_rename_save else OcStr.desktop_record_schedule)) }
            if (edit != null) {
                TextButton(
                    onClick = { flow.controller.deleteSchedule(edit.schedule.id); onDismiss() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch).ocTestId(RecordTestIds.DELETE),
                ) { Text(ocString(OcStr.desktop_record_delete), color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/** The form a sheet opens with: the edited schedule, the guide show, or the next hour from now. */
private fun firstForm(edit: UpcomingRow?, prefill: GuidePrefill?, zone: ZoneId, nowMs: Long, today: LocalDate): RecordForm {
    if (edit != null) {
        val s = edit.schedule
        val start = parseClock(s.startLocal) ?: 0
        val end = (parseClock(s.endLocal) ?: start).let { if (it <= start) it + DAY_MIN else it }
        val repeat = when (s.repeat) {
            Repeat.ONCE -> RepeatChoice.ONCE
            Repeat.WEEKDAYS -> RepeatChoice.WEEKDAYS
            Repeat.WEEKLY -> RepeatChoice.WEEKLY
            Repeat.DAYS -> RepeatChoice.CUSTOM
        }
        val date = Instant.ofEpochMilli(edit.next.showStartMs).atZone(zone).toLocalDate()
        return RecordForm(date, Range(start, end), repeat, s.days, s.pad, s.name, nameEdited = true, showId = s.showId)
    }
    if (prefill != null) {
        val at = Instant.ofEpochMilli(prefill.startMs).atZone(zone)
        val start = at.hour * 60 + at.minute
        val length = ((prefill.endMs - prefill.startMs) / 60_000).toInt().coerceAtLeast(MIN_LENGTH_MIN)
        return RecordForm(at.toLocalDate(), Range(start, start + length), name = prefill.name, nameEdited = true, showId = prefill.showId)
    }
    val now = Instant.ofEpochMilli(nowMs).atZone(zone)
    val start = ((now.hour * 60 + now.minute + SNAP_MIN - 1) / SNAP_MIN * SNAP_MIN).coerceAtMost(DAY_MIN - SNAP_MIN)
    return RecordForm(today, Range(start, start + 60))
}

/** A minute of day as typed and shown in the time fields: "17:05", or "5:05 pm" where the locale uses a 12 h clock. */
private fun fieldClock(min: Int, h12: Boolean): String {
    if (!h12) return hhmm(min)
    val m = ((min % DAY_MIN) + DAY_MIN) % DAY_MIN
    return "%d:%02d %s".format((m / 60 + 11) % 12 + 1, m % 60, if (m < 720) "am" else "pm")
}

/**
 * A time field: a complete entry (two-digit minutes, and am or pm on a 12 h clock), or on leaving
 * the field whatever parses, is handed on as a minute of day; it follows [shown] while it has no focus.
 */
@Composable
private fun ClockField(label: String, shown: String, h12: Boolean, tag: String, onClock: (Int) -> Unit) {
    var text by remember { mutableStateOf(shown) }
    var focused by remember { mutableStateOf(false) }
    LaunchedEffect(shown, focused) { if (!focused) text = shown }
    val complete = remember(h12) { Regex(if (h12) """\d{1,2}[:.]\d{2}\s*[ap]m""" else """\d{1,2}[:.]\d{2}""", RegexOption.IGNORE_CASE) }
    OcTextField(
        text, { text = it; if (complete.matches(it.trim())) parseClock(it)?.let(onClock) }, label, tag,
        Modifier.onFocusChanged { if (focused && !it.isFocused && text != shown) parseClock(text)?.let(onClock); focused = it.isFocused },
    )
}

/** Once, weekdays, weekly or chosen days; the chosen days start from the date's weekday. */
@Composable
private fun RepeatChoices(form: RecordForm, locale: Locale, onForm: (RecordForm) -> Unit) {
    val labels = listOf(
        OcStr.desktop_record_repeat_once, OcStr.desktop_record_repeat_weekdays,
        OcStr.desktop_record_repeat_weekly, OcStr.desktop_record_repeat_custom,
    )
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        for (choice in RepeatChoice.entries) {
            FilterChip(form.repeat == choice, {
                val days = if (choice == RepeatChoice.CUSTOM && form.days == 0) defaultDays(form.date) else form.days
                onForm(form.copy(repeat = choice, days = days))
            }, { Text(ocString(labels[choice.ordinal])) })
        }
    }
    if (form.repeat != RepeatChoice.CUSTOM) return
    Row(Modifier.padding(horizontal = OcDimens.screenPadding), horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
        weekdayLetters(locale).forEachIndexed { i, (letter, full) ->
            FilterChip(
                form.days and (1 shl i) != 0,
                { onForm(form.copy(days = form.days xor (1 shl i))) },
                { Text(letter) },
                modifier = Modifier.semantics { contentDescription = full },
            )
        }
    }
}

@Composable
private fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(on, onChange, Modifier.semantics { contentDescription = label })
    }
}

@Composable
private fun Note(text: String, color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Text(text, Modifier.padding(horizontal = OcDimens.screenPadding), color = color, style = MaterialTheme.typography.bodyMedium)
}
