package com.talsatix.app.ui

/** What a station's row shows beside its name: a live recording, a scheduled one, or nothing. */
enum class StationBadge { RECORDING, SCHEDULED, NONE }

/** The badge of the station with [slug]. */
fun interface StationBadges {
    fun of(slug: String): StationBadge
}
