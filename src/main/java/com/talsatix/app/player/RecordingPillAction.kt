package com.talsatix.app.player

/** A tap on a station's recording pill. */
interface RecordingPillAction {
    fun open(stationSlug: String)
}
