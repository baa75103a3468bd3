package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.CardPlayButton
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.desktop.record.RecordingsUi
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.time.ZoneId
import java.util.Locale

@Suppress("CyclomaticComplexMethod")
/** Adds the header, the now/upcoming/ready/not-recorded sections with their rows and the storage footer; the not-recorded rows are skipped while the section is collapsed. */
private fun LazyListScope.addRecordingItems(ui: RecordingsUi, flow: RecordFlow, env: RecordEnv, zone: ZoneId, locale: Locale, menu: MutableState<RecordingRow?>, notRecordedOpen: MutableState<Boolean>) {
    item(key = "header") { headerItem(flow, this) }
    // An empty section adds neither its label nor any rows.
    if (ui.now.isNotEmpty()) {
        item(key = "h-now") { nowLabel() }
        items(ui.now, key = ::nowRowKey) { row ->
            NowRow(row, flow)
        }
    }
    if (ui.upcoming.isNotEmpty()) {
        item(key = "h-up") { upcomingLabel() }
        items(ui.upcoming, key = ::upcomingKey) { row ->
            UpcomingRecordingRow(row, zone, locale, onRemove = { flow.cancelScheduled(it.recId, env, zone, locale) })
        }
    }
    if (ui.ready.isNotEmpty()) {
        item(key = "h-ready") { readyLabel() }
        items(ui.ready, key = ::readyRowKey) { row ->
            ReadyRecordingRow(row, ui, flow, locale, zone, menu)
        }
    }
    if (ui.notRecorded.isNotEmpty()) {
        // Section label keys are fixed strings, so each label keeps its list slot and state when
        // rows around it change.
        item(key = "h-miss") {
            notRecordedHeader(ui, flow, notRecordedOpen, this)
        }
        // The header above stays even while collapsed, so the section can be reopened; only the
        // rows are left out of the list.
        if (isNotRecordedOpen(notRecordedOpen)) {
            items(ui.notRecorded, key = ::notRecordedKey) { NotRecordedRow(it) }
        }
    }
    // The storage footer is always added, even when every section is empty.
    item(key = "storage") { storageItem(ui) }
}

private fun onRenameRow(r: RecordingRow, renaming: MutableState<RecordingRow?>, menu: MutableState<RecordingRow?>) {
    // Rename starts first, then the row menu closes.
    setRenaming(renaming, r)
    setMenu(menu, null)
}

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

@Suppress("LongParameterList", "LongMethod")
@Composable
private fun readyRowArtwork(r: RecordingRow, p: (RecordingRow) -> Unit) {
    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.size(OcDimens.rowArtwork)) {
        OcArtworkTile(r.stationLogo, r.name, rounded = true)
        // remember(p, r) keeps one click lambda per callback and row, so the button gets a new one
        // only when either changes. matchParentSize lays the button over the whole tile.
        CardPlayButton(name = r.name, onClick = remember(p, r) { { p(r) } }, modifier = Modifier.matchParentSize(), testTag = "recording:${r.id}")
    }
}
