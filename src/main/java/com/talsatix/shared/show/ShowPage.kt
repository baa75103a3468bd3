package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast

/** A show's head: the podcast and its description. */
data class ShowHead(val podcast: CatalogPodcast, val description: String? = null)

/** A show page: its head and its episodes, newest first. */
data class ShowPage(val show: ShowHead, val episodes: List<CatalogEpisode>)
