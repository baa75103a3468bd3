/*
 * Carries one schedule request's fields, with local times and dates kept as plain strings; the
 * show id defaults to null and the opt-out flag to false.
 */
package com.talsatix.desktop.record

data class ScheduleDraft(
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
    val showId: String? = null,
    val stationOptOut: Boolean = false,
)
