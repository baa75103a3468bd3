package com.talsatix.shared.player

/** One thing the player can play: a station stream or an episode, from a checked [source]. */
data class PlayableItem(
    val id: String,
    val kind: PlayableKind,
    val title: String,
    val subtitle: String?,
    val source: SafeMediaUrl,
    val artwork: String? = null,
    val ref: PlayRef? = null,
    val durationMs: Long? = null,
    val stationSlug: String? = null,
)
