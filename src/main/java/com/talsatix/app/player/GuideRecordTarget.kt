package com.talsatix.app.player

/** A guide show to record: its station (with the stream, when known) and its airing. */
data class GuideRecordTarget(
    val stationId: String,
    val stationSlug: String,
    val stationName: String,
    val stationLogo: String?,
    val streamUrl: String?,
    val showId: String,
    val showName: String,
    val startMs: Long,
    val endMs: Long,
)
