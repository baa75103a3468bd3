package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

// Row for a recording in progress: its name, its running time and a stop button.
@Composable
private fun NowRow(r: RecordingRow, flow: RecordFlow) {
    val env = flow.env
    // Seeded with the current time so the first frame already shows the right elapsed value. Each
    // later write recomposes the elapsed text.
    var now by remember { mutableLongStateOf(env.now()) }
    // Refresh the clock once a second so the elapsed time keeps ticking.
    LaunchedEffect(Unit) {
        // Runs until the row leaves composition, which cancels the coroutine at the delay. It is
        // keyed on Unit, so a new r does not restart it.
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
        // The weight gives the text all width the dot and button leave over, so a long name cannot
        // push the stop button off the row.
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
            Text(
                text = ocString(OcStr.desktop_record_recording_elapsed, elapsed(now - r.startedAt)),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Resolved once so the button text and its spoken description match. The description adds
        // the recording name so several stop buttons stay distinguishable.
        val stop = ocString(OcStr.desktop_record_stop)
        TextButton(
            onClick = { flow.controller.stop(r.id) },
            modifier =
                Modifier.ocClickable(
                    contentDescription = "$stop, ${r.name}",
                    role = Role.Button,
                    onClick = { flow.controller.stop(r.id) },
                ),
        ) { Text(stop) }
    }
}
