package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.transcript.Transcript

/** An episode page: the episode, its show, its notes (plain and HTML) and any transcript. */
data class EpisodeRecord(
    val podcast: CatalogPodcast,
    val episode: CatalogEpisode,
    val transcript: Transcript? = null,
    val description: String? = null,
    val descriptionHtml: String? = null,
)
