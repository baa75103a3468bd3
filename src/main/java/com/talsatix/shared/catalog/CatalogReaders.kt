package com.talsatix.shared.catalog

import kotlinx.serialization.json.JsonObject

/** A podcast object of a catalogue page; null without its id, slug and title. */
fun podcastOf(o: JsonObject, origin: String): CatalogPodcast? = CatalogPodcast(
    o.str("id") ?: return null, o.str("slug") ?: return null, o.str("title") ?: return null,
    absUrl(origin, o.str("image")),
)

/** An episode object of a catalogue page; null without its id, slug and title. */
fun episodeOf(o: JsonObject, origin: String): CatalogEpisode? = CatalogEpisode(
    o.str("id") ?: return null, o.str("slug") ?: return null, o.str("title") ?: return null,
    absUrl(origin, o.str("audioUrl")), absUrl(origin, o.str("image")), o.long("durationSeconds"),
    o.long("publishedAtMs"),
)
