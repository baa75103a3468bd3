/*
 * Builds the recording widgets for one station: a pulsing dot that marks a live recording, a
 * section listing running and scheduled recordings, and a strip shown while an actively recording
 * schedule is being edited. Each widget reads the controller's `ui` state (`now` and `upcoming`)
 * from `RecordFlow`. User actions go back through `flow.controller` (stop, delete, deleteSchedule)
 * or `flow.edit`. Station slugs are always compared ignoring case, so the section and the edit
 * strip agree on which rows belong to a station. Times are formatted with the flow env's locale
 * and zone.
 */
package com.talsatix.desktop.record.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.localReducedMotion
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.desktop.record.RecState
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.desktop.record.UpcomingRow
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Draws a 12 dp circle in the theme's error colour. The caller's modifier comes first in the
 * chain, so its layout modifiers are applied before the fixed size.
 */
@Composable
internal fun RecDot(modifier: Modifier = Modifier) {
    // Under reduced motion the dot stays fully opaque instead of pulsing.
    val pulse = if (localReducedMotion.current) {
        1f
    } else {
        // A linear tween of `PULSE_MS` each way with `RepeatMode.Reverse` fades the alpha from 1
        // to 0.35 and back, so one full cycle takes 1800 ms.
        rememberInfiniteTransition(label = "rec-dot").animateFloat(
            initialValue = 1f,
            targetValue = .35f,
            animationSpec = infiniteRepeatable(tween(PULSE_MS, easing = LinearEasing), RepeatMode.Reverse),
            label = "rec-dot-alpha",
        ).value
    }
    // `alpha` sits before `background` in the chain, so the filled circle itself fades.
    Box(modifier.size(12.dp).alpha(pulse).background(MaterialTheme.colorScheme.error, CircleShape))
}

/** Recordings currently running on the station [slug], matched case-insensitively. */
internal fun List<RecordingRow>.runningAt(slug: String): List<RecordingRow> =
    filter { it.state == RecState.RECORDING && it.stationSlug.equals(slug, ignoreCase = true) }

/**
 * Formats the occurrence end, given in epoch millis, as a short localized clock time and puts it
 * into the "recording until" string. Because the date is dropped, an occurrence that ends on a
 * later day shows only its time of day.
 */
@Composable
internal fun untilText(r: RecordingRow, flow: RecordFlow): String {
    val t = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(flow.env.locale())
        .format(Instant.ofEpochMilli(r.occurrenceEnd).atZone(flow.env.zone()))
    return ocString(OcStr.desktop_record_recording_until, t)
}

/** Running and scheduled recordings for the station [slug]; renders nothing when both are empty. */
@Composable
internal fun OnThisStation(flow: RecordFlow, slug: String, modifier: Modifier) {
    // Takes one read of the controller's UI state. Both lists below come from it.
    val st = flow.controller.ui
    val now = st.now.runningAt(slug)
    // Uses the same case-insensitive slug match as `runningAt`, applied to the schedule's station.
    val upcoming = st.upcoming.filter { it.schedule.stationSlug.equals(slug, true) }
    // Returns before emitting anything, so a station with nothing running or scheduled shows no
    // heading either.
    if (now.isEmpty() && upcoming.isEmpty()) return

    val env = flow.env
    // Zone and locale are read once and shared by every upcoming row. `env.now()`, by contrast, is
    // read per row when its line is built.
    val zone = env.zone()
    val locale = env.locale()
    Column(
        modifier.fillMaxWidth().ocTestId(STATION_SECTION_ID),
    ) {
        Text(
            text = ocString(OcStr.desktop_record_on_station),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
        // Each running recording produces two rows: one with the dot, name and end time, and one
        // with the stop and delete actions.
        for (r in now) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RecDot()
                // The weighted column takes the width left after the dot, so a long name is cut to
                // one ellipsized line.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = r.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = untilText(r, flow),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.Top,
            ) {
                val stop = ocString(OcStr.desktop_record_stop)
                // Every running row carries the same test tag. When several recordings run at
                // once, tests see several nodes with `STATION_STOP_ID`, and likewise
                // `STATION_DELETE_ID`.
                TextButton(
                    onClick = { flow.controller.stop(r.id) },
                    modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId(STATION_STOP_ID),
                ) { Text(stop) }
                val del = ocString(OcStr.desktop_record_delete)
                TextButton(
                    onClick = { flow.controller.delete(r.id) },
                    modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId(STATION_DELETE_ID),
                ) { Text(del, color = MaterialTheme.colorScheme.error) }
            }
        }
        // Tapping the text of an upcoming row opens it for editing through `flow.edit`. The trash
        // box acts on the whole schedule by its id.
        for (u in upcoming) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = OcDimens.rowMinHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `padding` comes after `ocClickable`, so the vertical padding counts as part of
                // the click target.
                Column(
                    Modifier
                        .weight(1f)
                        .ocClickable(u.schedule.name, Role.Button) { flow.edit(u) }
                        .padding(vertical = OcDimens.smallGap),
                ) {
                    Text(
                        text = u.schedule.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = upcomingLine(u, env.now(), zone, locale),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The label includes the schedule name, so each trash button has its own
                // accessible name.
                val label = ocString(OcStr.desktop_record_delete_schedule_for, u.schedule.name)
                // A square of `minTouch` keeps the icon-only button at the minimum touch size.
                Box(
                    Modifier
                        .size(OcDimens.minTouch)
                        .ocClickable(label, Role.Button) { flow.controller.deleteSchedule(u.schedule.id) }
                        .ocTestId(STATION_TRASH_ID),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = ocIcon(OcIcon.trash),
                        contentDescription = null, // ocClickable owns the label
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/** Strip for the schedule being edited while it is recording, with a stop action. */
@Composable
internal fun EditRunning(flow: RecordFlow, edit: UpcomingRow, modifier: Modifier) {
    // Finds the running recording at the edited schedule's station whose `scheduleId` matches the
    // schedule being edited. If several match, the first wins. If none matches, the function
    // returns without drawing anything, so the strip appears only while that schedule is
    // recording.
    val row = flow.controller.ui.now
        .runningAt(edit.schedule.stationSlug)
        .firstOrNull { it.scheduleId == edit.schedule.id } ?: return
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RecDot()
        Text(
            text = untilText(row, flow),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(
            onClick = { flow.controller.stop(row.id) },
            modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId(EDIT_STOP_ID),
        ) { Text(ocString(OcStr.desktop_record_stop)) }
    }
}

/**
 * Test tags. The stop, delete and trash tags repeat on every matching row.
 */
internal const val STATION_SECTION_ID = "record-station-section"
internal const val STATION_STOP_ID = "record-station-stop"
internal const val STATION_DELETE_ID = "record-station-delete"
internal const val STATION_TRASH_ID = "record-station-trash"
internal const val EDIT_STOP_ID = "record-edit-stop"

/**
 * Length in milliseconds of one direction of the dot's fade.
 */
internal const val PULSE_MS = 900
