/*
 * Holds one recording entry as an immutable value, tying a station and time window to its
 * recording state, output file and playback progress.
 */
package com.talsatix.desktop.record

/**
 * As a data class it compares by field values, and any change, such as a new state, is made by
 * copying the row with changed fields.
 */
data class RecordingRow(
    val id: String,
    val scheduleId: String?,
    val account: String,
    val occurrenceStart: Long,
    val occurrenceEnd: Long,
    val stationId: String,
    val stationSlug: String,
    val stationName: String,
    val stationLogo: String?,
    val name: String,
    val state: RecState,
    val reason: RecReason?,
    val startedAt: Long,
    val endedAt: Long,
    val bytes: Long,
    val durationMs: Long,
    val codec: String?,
    val file: String?,
    val basic: Boolean,
    val kept: Boolean,
    val playedMs: Long,
    val createdAt: Long,
)
