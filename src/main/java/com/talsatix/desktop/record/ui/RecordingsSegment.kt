package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.desktop.record.RecordingsUi

/**
 * The Recordings segment: the scheduled card, "RECENT RECORDINGS", then the
 * always-last, collapsible "NOT RECORDED" group.
 *
 * The view renders the controller's [RecordingsUi] projection as it is ordered
 * there. Locale and zone come from [RecordEnv] and are read once.
 */
@Composable
fun RecordingsSegment(flow: RecordFlow, state: LazyListState) {
    val ui = flow.controller.ui
    val env = flow.env
    // remember has no keys, so locale and zone are read on first composition only; later changes
    // in env are not seen until the segment re-enters composition.
    val locale = remember { env.locale() }
    val zone = remember { env.zone() }

    // This returns before the remember calls below, so after an empty pass the menu, rename and
    // group state start over with nothing open and the group collapsed.
    if (ui.now.isEmpty() && ui.upcoming.isEmpty() && ui.ready.isEmpty() && ui.notRecorded.isEmpty()) {
        Empty(flow)
        return
    }

    // Menu and rename are separate so that onRename can close the menu and still keep its row for
    // the sheet.
    val menu = remember { mutableStateOf<RecordingRow?>(null) }
    val renaming = remember { mutableStateOf<RecordingRow?>(null) }
    val notRecordedOpen = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().ocTestId("record-segment"),
        state = state,
        contentPadding = PaddingValues(bottom = OcDimens.screenPadding),
    ) {
        // NOW + UP NEXT scheduled card.
        if (ui.now.isNotEmpty() || ui.upcoming.isNotEmpty()) {
            section("cast-sections") {
                ScheduledCard(ui, flow)
            }
        }
        // RECENT RECORDINGS — the view only renders the controller's already-ordered rows.
        singleSection {
            // The header is shown only with rows, so an empty list leaves nothing in this section.
            if (ui.recent.isNotEmpty()) {
                SectionHeader("RECENT RECORDINGS")
                ui.recent.forEach {
                    recordingRow(it, flow, env, zone, locale, menu)
                }
            }
        }
        // NOT RECORDED — last, collapsible.
        singleSection {
            if (ui.notRecorded.isNotEmpty()) {
                NotRecordedGroup(ui, flow, zone, locale, menu, notRecordedOpen)
            }
        }
    }

    // Menu for the row it was opened on.
    menu.value?.let { row ->
        RowMenu(
            row = row,
            flow = flow,
            onRename = { renaming.value = row; menu.value = null },
            onDismiss = { menu.value = null },
        )
    }

    // Rename sheet for the row being renamed.
    renaming.value?.let { row ->
        RenameSheet(row = row, flow = flow, onDismiss = { renaming.value = null })
    }
}

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
private const val DAY_MS = 86_400_000L

private const val SOON_DAYS = 7

private const val EVENING_HOUR = 18
