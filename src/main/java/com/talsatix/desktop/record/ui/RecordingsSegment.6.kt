package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.desktop.record.RecordingsUi
import com.talsatix.desktop.record.UpcomingRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun LazyItemScope.segmentHeader(flow: RecordFlow) {
    Row(
        modifier =
            Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the spare width, which pushes the action text to the row's end.
        Text(
            text = ocString(OcStr.desktop_record_segment_title),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
        )
        // The same string is used as the visible text and the click label, so the two always
        // match.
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
        // The count follows the title, e.g. three rows give "<title> (3)". It updates whenever the
        // list size changes.
        val label = ocString(OcStr.desktop_record_not_recorded_title) + " (" + ui.notRecorded.size + ")"
        // Tapping the title flips the open state. The caller owns that state, so it survives this
        // header being recomposed.
        Text(
            text = label,
            modifier =
                Modifier.weight(1f)
                    .ocClickable(label = label, role = Role.Button) { notRecordedOpen.value = !notRecordedOpen.value }
                    .padding(vertical = OcDimens.smallGap),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Clear is shown whether or not the section is expanded.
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
 * Row ids can repeat across sections, but LazyColumn keys must be unique within the list, so the
 * prefix keeps an id from colliding between sections.
 */
private fun lazyKeyR(r: RecordingRow): String = "r-${r.id}"

private fun lazyKeyM(r: RecordingRow): String = "m-${r.id}"

private fun lazyKeyN(r: RecordingRow): String = "n-${r.id}"
