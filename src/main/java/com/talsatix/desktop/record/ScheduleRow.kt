/*
 * Holds one schedule entry as an immutable value: its station, start and end times with a zone,
 * repeat settings, and enabled and deleted flags.
 */
package com.talsatix.desktop.record

/**
 * Equality and copy() cover every field, including the createdAt and updatedAt timestamps.
 */
data class ScheduleRow(
    val id: String,
    val account: String,
    val stationId: String,
    val stationSlug: String,
    val stationName: String,
    val stationLogo: String?,
    val zone: String,
    val startLocal: String,
    val endLocal: String,
    val firstDate: String,
    val repeat: Repeat,
    val days: Int,
    val pad: Boolean,
    val name: String,
    val showId: String?,
    val optOut: Boolean,
    val optOutCheckedAt: Long,
    val enabled: Boolean,
    val deleted: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
)
