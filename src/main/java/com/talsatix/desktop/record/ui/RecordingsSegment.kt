/*
 * Renders the recordings screen as one lazy list: a header with a New action, a card of recordings
 * in progress and upcoming schedules, the ready recordings with duration and notes, then a
 * collapsible group of occurrences that left no recording. The rows come from flow.controller.ui,
 * and user actions such as stop, keep, rename, delete, clear and delete schedule go back to
 * flow.controller, while opening the picker and editing a schedule go through flow itself.
 * RecordingsSegment holds three pieces of local state: the row whose menu sheet is open, the row
 * being renamed, and whether the not-recorded group is expanded. The menu sheet hands its row to
 * the rename sheet by setting renaming and clearing menu in one callback. The remaining helpers
 * turn elapsed times, minutes, byte counts, airing times and reason codes into display strings.
 */
package com.talsatix.desktop.record.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.CardPlayButton
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.OcTextField
import com.talsatix.desktop.record.RecReason
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.desktop.record.RecordingsUi
import com.talsatix.desktop.record.Repeat
import com.talsatix.desktop.record.UpcomingRow
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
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
import kotlinx.coroutines.delay

/**
 * The Recordings segment: the scheduled card, "RECENT RECORDINGS", then the
 * always-last, collapsible "NOT RECORDED" group.
 *
 * The view renders the controller's [RecordingsUi] projection as it is ordered
 * there. Locale and zone come from [RecordEnv] and are read once.
 */
@Composable
fun RecordingsSegment(flow: RecordFlow, state: LazyListState) {
    // Read on each recomposition and not copied, so every section below renders whatever the
    // controller exposes at that moment.
    val ui = flow.controller.ui
    val env = flow.env
    // remember has no keys, so locale and zone are captured on first composition and kept while
    // this composable stays composed; ScheduledCard reads env.locale() and env.zone() itself on
    // each recomposition instead.
    val locale = remember { env.locale() }
    val zone = remember { env.zone() }

    // The early return comes before the remembered states below, so when every list empties, the
    // menu, rename and open states leave the composition and restart as null and false once rows
    // come back.
    if (ui.now.isEmpty() && ui.upcoming.isEmpty() && ui.ready.isEmpty() && ui.notRecorded.isEmpty()) {
        Empty(flow)
        return
    }

    // The open menu sheet's row and the rename sheet's row; null means the sheet is closed.
    // notRecordedOpen starts false, so the not-recorded group first shows only its header.
    val menu = remember { mutableStateOf<RecordingRow?>(null) }
    val renaming = remember { mutableStateOf<RecordingRow?>(null) }
    val notRecordedOpen = remember { mutableStateOf(false) }

    // The caller owns the LazyListState, so the scroll position is kept by the caller rather than
    // reset with this composable.
    LazyColumn(
        modifier = Modifier.fillMaxSize().ocTestId("record-segment"),
        state = state,
        contentPadding = PaddingValues(bottom = OcDimens.screenPadding),
    ) {
        // section gives the item a fixed key, here "header", so the list can keep track of it
        // across recompositions.
        section("header") { segmentHeader(flow) }
        // NOW + UP NEXT scheduled card.
        if (ui.now.isNotEmpty() || ui.upcoming.isNotEmpty()) {
            // Emitted only when there is something running or scheduled; otherwise no item is
            // added and the card's headings never appear.
            section("cast-sections") {
                ScheduledCard(ui, flow)
            }
        }
        // RECENT RECORDINGS — the view only renders the controller's already-ordered rows.
        singleSection {
            // The whole ready group is composed as a single lazy item, so all its rows are
            // composed together rather than one per item.
            if (ui.ready.isNotEmpty()) {
                Heading(ocString(OcStr.desktop_record_recent_title))
                ui.ready.forEach {
                    // A row with no entry in gaps gets 0, which adds no gap note; the trailing
                    // lambda opens the menu sheet for this row.
                    ReadyRow(it, ui.gaps[it.id] ?: 0, flow, locale, zone) { menu.value = it }
                }
            }
        }
        // NOT RECORDED — last, collapsible.
        singleSection {
            if (ui.notRecorded.isNotEmpty()) {
                // The group is shown only when it has rows, so an empty group renders neither its
                // header nor its Clear action.
                NotRecordedGroup(ui, flow, zone, locale, menu, notRecordedOpen)
            }
        }
    }

    // Menu for the row it was opened on.
    menu.value?.let { row ->
        RowMenu(
            r = row,
            flow = flow,
            onRename = { renaming.value = row; menu.value = null },
            onDismiss = { menu.value = null },
        )
    }

    // Rename sheet for the row being renamed.
    renaming.value?.let { row ->
        RenameSheet(r = row, flow = flow, onDismiss = { renaming.value = null })
    }
}

/**
 * The number of milliseconds in one day, 24 × 3600 × 1000.
 */
private const val DAY_MS = 86_400_000L

private const val SOON_DAYS = 7

private const val EVENING_HOUR = 18

/**
 * Shown instead of the list when there is nothing to display; it carries the same "record-segment"
 * test id, so a test finds either state by one tag, and its button opens the picker as the
 * header's New action does.
 */
@Composable
private fun Empty(flow: RecordFlow) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(OcDimens.screenPadding * 2)
                .ocTestId("record-segment"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            ocString(OcStr.desktop_record_empty_title),
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            ocString(OcStr.desktop_record_empty_body),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(
            onClick = { flow.openPicker() },
            modifier = Modifier.heightIn(min = OcDimens.minTouch),
        ) {
            Text(ocString(OcStr.desktop_record_selectAudioOrVideo))
        }
    }
}

/**
 * The two padding modifiers stack: each side gets smallGap horizontally padded by screenPadding,
 * but the top receives smallGap twice, so the gap above a heading is double the gap below it.
 */
@Composable
internal fun Heading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap).padding(top = OcDimens.smallGap),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}

// Row for a recording in progress: its name, its running time and a stop button.
@Composable
private fun NowRow(r: RecordingRow, flow: RecordFlow) {
    // now is seeded from the environment clock when the row first composes and then replaced by
    // the loop below, which recomposes the elapsed text.
    val env = flow.env
    var now by remember { mutableLongStateOf(env.now()) }
    // Refresh the clock once a second so the elapsed time keeps ticking.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000L)
            now = env.now()
        }
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = OcDimens.rowArtwork)
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RecDot(Modifier.ocTestId("record-now-dot"))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = ocString(OcStr.desktop_record_name_at_station, r.name, r.stationName),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 2,
            )
            // Elapsed time is the ticking clock minus the recording's start; it updates only as
            // often as now changes, roughly once a second.
            Text(
                text = ocString(OcStr.desktop_record_recording_elapsed, elapsed(now - r.startedAt)),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        val stop = ocString(OcStr.desktop_record_stop)
        // ocClickable attaches the accessibility label "stop text, recording name", so screen
        // readers name which recording the button stops.
        TextButton(
            onClick = { flow.controller.stop(r.id) },
            modifier =
                Modifier.ocClickable(
                    label = "$stop, ${r.name}",
                    role = Role.Button,
                    onClick = { flow.controller.stop(r.id) },
                ),
        ) { Text(stop) }
    }
}

/**
 * Whole seconds are clamped to zero, so a start later than the clock shows 00:00. For 3_725_000
 * ms: s = 3725, h = 1, m = 2, sec = 5, giving "1:02:05"; for 65_000 ms there are no hours, so the
 * result is "01:05".
 */
private fun elapsed(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}

/** Row for a finished recording that is ready to play. */
@Composable
internal fun ReadyRow(r: RecordingRow, gaps: Int, flow: RecordFlow, locale: Locale, zone: ZoneId, more: () -> Unit) {
    // The formatted date is remembered per occurrence start and locale only; the zone is not a
    // key, so the first zone used for those keys stays. The pattern gives a short weekday, day and
    // short month in the given locale.
    val date = remember(r.occurrenceStart, locale) {
        DateTimeFormatter.ofPattern("EEE d MMM", locale)
            .format(Instant.ofEpochMilli(r.occurrenceStart).atZone(zone))
    }
    // The clock is read once per composition, so the retention note changes only when the row
    // recomposes, not as time passes.
    val notes = readyNotes(r, gaps, flow.env.now())
    // Integer division truncates: 90 seconds give 1 minute, and anything under 60 seconds gives 0,
    // for which durationText returns null.
    val minutes = (r.durationMs / 60_000).toInt()
    // Artwork with a play button is built only when flow.onPlay is set; without it art is null.
    OcRow(
        title = r.name,
        meta = ocString(OcStr.desktop_record_ready_line, r.stationName, date),
        logo = r.stationLogo,
        planned = true,
        art = flow.onPlay?.let { p -> @Composable { readyRowArtwork(r, p) } },
        menu = { MoreButton(r, more) },
        trail = { Column(horizontalAlignment = Alignment.End) { DetailsText(minutes, r, notes) } },
    )
}

private fun Modifier.matchParentSize(): Modifier = fillMaxSize()

/**
 * Returns null when nothing has been played, which removes the progress part from the details
 * line; played time is truncated to whole minutes the same way as the length.
 */
@Composable
private fun progressText(r: RecordingRow, minutes: Int): String? {
    if (r.playedMs <= 0) return null
    return ocString(OcStr.desktop_record_ready_progress, durationText((r.playedMs / 60_000).toInt()), durationText(minutes))
}

/**
 * Notes are produced in a fixed order: kept or deletion countdown, then gaps, then basic. A kept
 * recording never gets a countdown.
 */
@Composable
private fun readyNotes(r: RecordingRow, gaps: Int, nowMs: Long): List<String> {
    val out = mutableListOf<String>()
    if (r.kept) {
        out.add(ocString(OcStr.desktop_record_ready_kept))
    } else {
        // Days left of the 30-day retention, rounded up.
        val left = (r.createdAt + 2_592_000_000L - nowMs + 86_400_000L - 1) / 86_400_000L
        // A countdown appears only when 0 to 6 days are left; 7 or more, or expiry passed by a day
        // or more, add no note.
        if (left in 0L until 7L) {
            val days = left.toInt().coerceAtLeast(1)
            out.add(ocPlural(OcPlural.desktop_record_ready_deletes_in, days, days))
        }
    }
    // The count is passed both to select the plural form and as the value inserted into the text.
    if (gaps > 0) out.add(ocPlural(OcPlural.desktop_record_ready_gaps, gaps, gaps))
    if (r.basic) out.add(ocString(OcStr.desktop_record_ready_basic))
    return out
}

/**
 * Describes a schedule's next airing relative to the given clock in the given zone: the same date
 * says tonight from 18:00 on and today before that, the next date says tomorrow, and any later
 * date uses only its short weekday name. For example, a 19:30 airing today takes the tonight text
 * with the short localized time.
 */
@Composable
fun upcomingLine(u: UpcomingRow, nowMs: Long, zone: ZoneId, locale: Locale): String {
    val at = Instant.ofEpochMilli(u.next.showStartMs).atZone(zone)
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val tm = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(at)
    val d = at.toLocalDate()
    val day = when {
        d == today -> ocString(
            if (at.hour >= 18) OcStr.desktop_record_when_tonight else OcStr.desktop_record_when_today, tm)
        d == today.plusDays(1) -> ocString(OcStr.desktop_record_when_tomorrow, tm)
        else -> ocString(OcStr.desktop_record_when_day,
            at.dayOfWeek.getDisplayName(TextStyle.SHORT, locale), tm)
    }
    // The when covers every Repeat value; only ONCE yields null, so one-off schedules get no
    // repeat suffix, and the others wrap the day text with their repeat label.
    val rep = when (u.schedule.repeat) {
        Repeat.ONCE -> null
        Repeat.WEEKDAYS -> OcStr.desktop_record_repeat_weekdays
        Repeat.WEEKLY -> OcStr.desktop_record_repeat_weekly
        Repeat.DAYS -> OcStr.desktop_record_repeat_custom
    }
    return if (rep == null) day else ocString(OcStr.desktop_record_when_repeat, day, ocString(rep))
}

/** A technical reason code mapped to human words. */
@Composable
fun reasonText(reason: RecReason?): String = ocString(when (reason) {
    // Each reason picks one string; UNSUPPORTED and DRM_PROTECTED share the unsupported text, and
    // a null reason shows the network text.
    RecReason.DISK_FULL -> OcStr.desktop_record_os_reason_disk_full
    RecReason.NETWORK -> OcStr.desktop_record_os_reason_network
    RecReason.CAP_REACHED -> OcStr.desktop_record_os_reason_cap_reached
    RecReason.UNSUPPORTED, RecReason.DRM_PROTECTED -> OcStr.desktop_record_os_reason_unsupported
    RecReason.OPTED_OUT -> OcStr.desktop_record_reason_opted_out
    RecReason.STATION_UNAVAILABLE -> OcStr.desktop_record_reason_unavailable
    RecReason.ASLEEP -> OcStr.desktop_record_reason_asleep
    RecReason.APP_NOT_RUNNING -> OcStr.desktop_record_reason_app_not_running
    RecReason.CONCURRENCY_LIMIT -> OcStr.desktop_record_reason_concurrency
    null -> OcStr.desktop_record_os_reason_network
})

/**
 * The sheet title and the first line of its body both show the recording's name.
 */
@Composable
private fun RowMenu(
    r: RecordingRow,
    flow: RecordFlow,
    onRename: () -> Unit,
    onDismiss: () -> Unit,
) {
    OcBottomSheet(onDismiss = onDismiss, title = r.name) {
        RowMenuContent(r, flow, onDismiss, onRename)
    }
}

/**
 * danger switches the text to the error color; the visible label doubles as the clickable's
 * accessibility label.
 */
@Composable
private fun MenuItem(label: String, danger: Boolean = false, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.nowMenuRow)
            .ocClickable(label = label, role = Role.Button, onClick = onClick)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap),
        style = MaterialTheme.typography.titleMedium,
        color = if (danger) cs.error else cs.onSurface,
    )
}

/**
 * The sheet is composed only while renaming is set, so the remembered name is seeded from r.name
 * again each time the sheet opens.
 */
@Composable
private fun RenameSheet(r: RecordingRow, flow: RecordFlow, onDismiss: () -> Unit) {
    // Edited name, seeded with the recording's current name.
    val name = remember { mutableStateOf(r.name) }
    OcBottomSheet(onDismiss = onDismiss, title = ocString(OcStr.desktop_record_rename_title)) {
        RenameSheetContent(flow, r, onDismiss, name = name)
    }
}

/**
 * The New action opens the same picker as the empty view's button; padding comes after
 * ocClickable, so the padded area is part of the click target.
 */
@Composable
private fun LazyItemScope.segmentHeader(flow: RecordFlow) {
    Row(
        modifier =
            Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = ocString(OcStr.desktop_record_segment_title),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
        )
        val newLabel = ocString(OcStr.desktop_record_segment_new)
        Text(
            text = newLabel,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier =
                Modifier.ocClickable(label = newLabel, role = Role.Button) {
                        flow.openPicker()
                    }
                    .padding(OcDimens.smallGap),
        )
    }
}

/**
 * The title is followed by the row count, so three rows give the title plus " (3)". Clicking the
 * title flips the shared open state; Clear asks the controller to clear the whole group.
 */
@Composable
private fun LazyItemScope.notRecordedHeader(
    ui: RecordingsUi,
    flow: RecordFlow,
    notRecordedOpen: MutableState<Boolean>,
) {
    Row(
        modifier =
            Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val label = ocString(OcStr.desktop_record_not_recorded_title) + " (" + ui.notRecorded.size + ")"
        Text(
            text = label,
            modifier =
                Modifier.weight(1f)
                    .ocClickable(label = label, role = Role.Button) { notRecordedOpen.value = !notRecordedOpen.value }
                    .padding(vertical = OcDimens.smallGap),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val clearLabel = ocString(OcStr.desktop_record_clear)
        Text(
            text = clearLabel,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier =
                Modifier.ocClickable(label = clearLabel, role = Role.Button) { flow.controller.clearNotRecorded() }
                    .padding(OcDimens.smallGap),
        )
    }
}

// Stable keys for the lazy list items, prefixed per section.
private fun lazyKeyU(r: UpcomingRow): String = "u-${r.schedule.id}"

/**
 * Each section has its own prefix, so a recording id shared between sections still yields distinct
 * keys, such as "r-5" and "n-5".
 */
private fun lazyKeyR(r: RecordingRow): String = "r-${r.id}"

private fun lazyKeyM(r: RecordingRow): String = "m-${r.id}"

private fun lazyKeyN(r: RecordingRow): String = "n-${r.id}"

/**
 * Shows used and cap sizes with sizeText, in MB or GB depending on each value.
 */
@Composable
private fun storageItem(ui: RecordingsUi) {
    Text(
        ocString(OcStr.desktop_record_storage, sizeText(ui.usedBytes), sizeText(ui.capBytes)),
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Label of the stop button in a row that is recording now. */
@Composable
private fun nowStopLabel(stop: String) = Text(stop)

/**
 * The play button fills the artwork box and covers the tile. remember(p, r) keeps the same click
 * lambda until p or r changes, and the test tag carries the recording id.
 */
@Suppress("LongParameterList", "LongMethod")
@Composable
private fun readyRowArtwork(r: RecordingRow, p: (RecordingRow) -> Unit) {
    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.size(OcDimens.rowArtwork)) {
        OcArtworkTile(r.stationLogo, r.name, rounded = true)
        CardPlayButton(name = r.name, onClick = remember(p, r) { { p(r) } }, modifier = Modifier.matchParentSize(), testTag = "recording:${r.id}")
    }
}

/** Clickable "more" icon of a ready row, labelled with the recording's name. */
@Composable
private fun MoreButton(row: RecordingRow, onMore: () -> Unit) {
    // The icon has no content description; the name-bearing label on the clickable box is what
    // assistive tools read.
    val label = ocString(OcStr.desktop_record_more, row.name)
    Box(
        modifier = Modifier.ocClickable(label, Role.Button, onMore),
        contentAlignment = Alignment.Center,
    ) {
        Icon(ocIcon(OcIcon.row_more), contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Duration and progress line of a ready row, followed by its notes when there are any. */
@Composable
private fun ColumnScope.DetailsText(minutes: Int, row: RecordingRow, notes: List<String>) {
    // listOfNotNull drops a null duration or progress, so a recording under a minute with nothing
    // played gets an empty first line; the parts present are joined with " · ".
    val meta = listOfNotNull(durationText(minutes), progressText(row, minutes)).joinToString(" · ")
    Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    if (notes.isNotEmpty()) {
        Text(
            notes.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The row menu sheet's body: recording name, then Keep/Unkeep · Rename · Delete. */
@Composable
private fun ColumnScope.RowMenuContent(row: RecordingRow, flow: RecordFlow, onDismiss: () -> Unit, onRename: () -> Unit) {
    // Keep flips the current kept flag and Delete acts at once, both then closing the sheet;
    // Rename calls onRename, which in RecordingsSegment opens the rename sheet and clears the menu
    // itself.
    Column(
        modifier = Modifier.padding(bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            row.name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium,
        )
        val keepLabel = ocString(if (row.kept) OcStr.desktop_record_unkeep else OcStr.desktop_record_keep)
        MenuItem(keepLabel) { flow.controller.keep(row.id, !row.kept); onDismiss() }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        MenuItem(ocString(OcStr.desktop_record_rename), onClick = onRename)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        MenuItem(ocString(OcStr.desktop_record_delete), true) { flow.controller.delete(row.id); onDismiss() }
    }
}

// Content of the rename sheet: the title, the name field (capped at 120 chars) and the confirm button.
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.RenameSheetContent(
    flow: RecordFlow,
    r: RecordingRow,
    onDismiss: () -> Unit,
    name: MutableState<String>,
) {
    // Input is cut to its first 120 characters on every change, pasted text included; Save is
    // disabled while the name is empty or only whitespace, and the name is sent as typed, without
    // trimming.
    Column(
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding).padding(bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Text(
            ocString(OcStr.desktop_record_rename_title),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
        OcTextField(
            value = name.value,
            onValueChange = { name.value = it.take(120) },
            label = ocString(OcStr.desktop_record_name),
            testTag = "record-rename",
        )
        Button(
            onClick = {
                flow.controller.rename(r.id, name.value)
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
            enabled = name.value.isNotBlank(),
        ) {
            Text(ocString(OcStr.desktop_record_rename_save))
        }
    }
}

/** One keyed item of the segment's list. */
private fun LazyListScope.section(key: String, content: @Composable LazyItemScope.() -> Unit) = item(key = key, content = content)

/** One item whose content decides for itself whether it shows anything. */
private fun LazyListScope.singleSection(content: @Composable LazyItemScope.() -> Unit) = item(content = content)

/** The recordings running now, then the schedules up next with their next airing. */
@Composable
private fun ScheduledCard(ui: RecordingsUi, flow: RecordFlow) {
    // Upcoming lines call env.now(), env.zone() and env.locale() per row on each recomposition
    // instead of using the values remembered in RecordingsSegment.
    val env = flow.env
    Column(Modifier.fillMaxWidth()) {
        if (ui.now.isNotEmpty()) Heading(ocString(OcStr.desktop_record_now_title))
        ui.now.forEach { NowRow(it, flow) }
        if (ui.upcoming.isNotEmpty()) Heading(ocString(OcStr.desktop_record_upnext_title))
        for (u in ui.upcoming) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = OcDimens.rowMinHeight).padding(horizontal = OcDimens.screenPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name column opens the schedule for editing; single-line names are
                // ellipsized, and the trash button beside it deletes the schedule through the
                // controller without asking again.
                Column(Modifier.weight(1f).ocClickable(u.schedule.name, Role.Button) { flow.edit(u) }.padding(vertical = OcDimens.smallGap)) {
                    Text(u.schedule.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        ocString(OcStr.desktop_record_name_at_station, upcomingLine(u, env.now(), env.zone(), env.locale()), u.schedule.stationName),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                    )
                }
                TrashButton(ocString(OcStr.desktop_record_delete_schedule_for, u.schedule.name)) { flow.controller.deleteSchedule(u.schedule.id) }
            }
        }
    }
}

/** The collapsible group of occurrences that left no file: the header with Clear, then, when open, each with its reason. */
@Composable
private fun LazyItemScope.NotRecordedGroup(
    ui: RecordingsUi,
    flow: RecordFlow,
    zone: ZoneId,
    locale: Locale,
    menu: MutableState<RecordingRow?>,
    notRecordedOpen: MutableState<Boolean>,
) {
    // The header is always drawn; when the group is collapsed the lambda returns after it, so no
    // rows are composed.
    Column(Modifier.fillMaxWidth()) {
        notRecordedHeader(ui, flow, notRecordedOpen)
        if (!notRecordedOpen.value) return@Column
        // The formatter is rebuilt on each recomposition; rows reuse the ready line's string with
        // the date and reason text in the places the ready rows use for station and date.
        val fmt = DateTimeFormatter.ofPattern("EEE d MMM", locale)
        for (r in ui.notRecorded) {
            OcRow(
                title = r.name,
                meta = ocString(OcStr.desktop_record_ready_line, fmt.format(Instant.ofEpochMilli(r.occurrenceStart).atZone(zone)), reasonText(r.reason)),
                logo = r.stationLogo,
                planned = true,
                menu = { TrashButton(ocString(OcStr.desktop_record_delete)) { flow.controller.delete(r.id) } },
            )
        }
    }
}

/**
 * The box is minTouch square so the icon keeps a full touch target; the icon itself has no
 * description, and the label on the clickable names the action.
 */
@Composable
private fun TrashButton(label: String, onClick: () -> Unit) {
    Box(Modifier.size(OcDimens.minTouch).ocClickable(label, Role.Button, onClick), contentAlignment = Alignment.Center) {
        Icon(ocIcon(OcIcon.trash), null, tint = MaterialTheme.colorScheme.error)
    }
}

/** "1 h 30 min" / "45 min"; null for nothing recorded. */
@Composable
private fun durationText(minutes: Int): String? = when {
    // The cases are checked in order: 0 or fewer minutes gives null, 45 gives the minutes-only
    // text with 45, and 90 gives the hours-and-minutes text with 1 and 30.
    minutes <= 0 -> null
    minutes < 60 -> ocString(OcStr.desktop_record_os_duration_m, minutes)
    else -> ocString(OcStr.desktop_record_os_duration_hm, minutes / 60, minutes % 60)
}

/** A byte count in MB, or GB from one gigabyte up. */
internal fun sizeText(bytes: Long): String =
    if (bytes >= 1L shl 30) "%.1f GB".format(bytes / (1L shl 30).toDouble()) else "${(bytes + (1L shl 20) - 1) shr 20} MB"
