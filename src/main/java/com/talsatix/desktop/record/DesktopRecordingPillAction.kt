package com.talsatix.desktop.record

import com.talsatix.app.player.RecordingPillAction
import com.talsatix.desktop.record.ui.RecordFlow

/** Opens a station's recording pill through the desktop record flow. */
internal class DesktopRecordingPillAction(private val flow: RecordFlow) : RecordingPillAction {
    /**
     * Passes the slug to the record flow unchanged and returns its result.
     */
    override fun open(stationSlug: String) = flow.openRecordingPill(stationSlug)
}
