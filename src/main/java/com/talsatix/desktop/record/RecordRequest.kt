package com.talsatix.desktop.record

/**
 * Snapshot of a recording request for one occurrence of a station's schedule.
 */
class RecordRequest(
    val account: String,
    val scheduleId: String?,
    val occurrenceStart: Long,
    val occurrenceEnd: Long,
    val stationId: String,
    val stationSlug: String,
    val stationName: String,
    val stationLogo: String?,
    val name: String,
    val url: String,
)
