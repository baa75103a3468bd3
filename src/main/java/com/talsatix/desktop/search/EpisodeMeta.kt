package com.talsatix.desktop.search

/**
 * The card metadata a hit can carry so Search can render and open it. The ids and the
 * podcast title are always present; the art, the audio URL and the duration are optional,
 * so a hit without them still renders (just without its art) and simply cannot be played back.
 */
data class EpisodeMeta(
    val podcastId: String,
    val podcastTitle: String,
    val podcastImage: String?,
    val episodeId: String,
    val audioUrl: String?,
    val image: String?,
    val durationSeconds: Long?,
)
