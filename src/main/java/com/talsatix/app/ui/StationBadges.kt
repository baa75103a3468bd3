package com.talsatix.app.ui

import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.player.LocalRecordingPillAction
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** What a station's row shows beside its name: a live recording, a scheduled one, or nothing. */
enum class StationBadge { RECORDING, SCHEDULED, NONE }

/** The badge of the station with [slug]. */
fun interface StationBadges {
    fun of(slug: String): StationBadge
}

/** Test id of the badge pill of the station [slug]. */
fun stationBadgeTestId(slug: String): String = "station.badge.$slug"

/** The [slug] station's badge ([LocalStationBadges]) as a pill that opens its recording ([LocalRecordingPillAction]); nothing without one. */
@Composable
fun StationBadgePill(slug: String) {
    val badge = LocalStationBadges.current.of(slug)
    if (badge == StationBadge.NONE) return
    val action = LocalRecordingPillAction.current
    val recording = badge == StationBadge.RECORDING
    AssistChip(
        { action?.open(slug) },
        { Text(ocString(if (recording) OcStr.desktop_record_state_recording else OcStr.station_badge_scheduled)) },
        Modifier.ocTestId(stationBadgeTestId(slug)),
        colors = AssistChipDefaults.assistChipColors(labelColor = if (recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary),
    )
}
