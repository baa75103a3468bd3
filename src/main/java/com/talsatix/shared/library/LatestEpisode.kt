package com.talsatix.shared.library

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast

/** A followed show's recent episode for Latest. */
data class LatestEpisode(val podcast: CatalogPodcast, val episode: CatalogEpisode, val showTitle: String)
