package com.talsatix.desktop.record

import com.talsatix.app.ui.StationBadge
import com.talsatix.app.ui.StationBadges

/**
 * [StationBadges] derived from the [controller]'s UI state.
 *
 *  - [StationBadge.RECORDING] wins: any current recording row in the
 *    `RECORDING` state whose station slug matches.
 *  - else [StationBadge.SCHEDULED] when any upcoming schedule targets that slug.
 *  - else [StationBadge.NONE].
 *
 * Matching is case-insensitive on the slug.
 */
class StationBadgeSource(
    private val controller: RecordingsController,
) : StationBadges {
    override fun of(slug: String): StationBadge {
        // Read once so both checks below use the same object.
        val ui = controller.ui
        // Checked first so a live recording outranks a schedule on the same station.
        if (ui.now.any { it.state == RecState.RECORDING && it.stationSlug.equals(slug, ignoreCase = true) }) {
            return StationBadge.RECORDING
        }
        // Only reached when nothing matching is in the RECORDING state.
        if (ui.upcoming.any { it.schedule.stationSlug.equals(slug, ignoreCase = true) }) {
            return StationBadge.SCHEDULED
        }
        return StationBadge.NONE
    }
}
