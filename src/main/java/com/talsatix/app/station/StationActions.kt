package com.talsatix.app.station

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.station.StationRecord
import com.talsatix.shared.station.TrackRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** What the station surfaces offer: the station's radio guide and its website. */
class StationActions(val onGuide: () -> Unit, val onWebsite: () -> Unit)

/** The track on air now, with the way to the guide. */
@Composable
fun StationOnAir(current: TrackRow, actions: StationActions) {
    StationPart(ocString(OcStr.tune_current), null) {
        Track(current)
        TextButton(actions.onGuide) { Text(ocString(OcStr.more_radio_guide)) }
    }
}

/** The tracks played before, newest first, with the way to the guide. */
@Composable
fun StationJustPlayed(tracks: List<TrackRow>, actions: StationActions) {
    StationPart(ocString(OcStr.library_history), null) {
        tracks.forEach { Track(it) }
        TextButton(actions.onGuide) { Text(ocString(OcStr.more_radio_guide)) }
    }
}

/** The station's name and about text over [themeBg], with the way to its website. */
@Composable
fun StationAbout(record: StationRecord, themeBg: Color?, actions: StationActions) {
    StationPart(ocString(OcStr.show_about), themeBg) {
        Text(record.station.name, style = MaterialTheme.typography.bodyLarge)
        record.about?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        TextButton(actions.onWebsite) { Text(ocString(OcStr.show_website)) }
    }
}

@Composable
private fun StationPart(title: String, bg: Color?, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().then(if (bg != null) Modifier.background(bg) else Modifier)
            .padding(horizontal = OcDimens.screenPadding),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

@Composable
private fun Track(t: TrackRow) {
    Text(t.title, style = MaterialTheme.typography.bodyLarge)
    t.artist?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}
