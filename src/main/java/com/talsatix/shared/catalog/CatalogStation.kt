package com.talsatix.shared.catalog

import kotlinx.serialization.json.JsonObject

/** A radio station as the catalogue lists it. */
data class CatalogStation(
    val id: String,
    val slug: String,
    val name: String,
    val logo: String? = null,
    val streamUrl: String? = null,
    val country: String? = null,
    val city: String? = null,
    val genres: List<String> = emptyList(),
)

/** A station object of a catalogue page; null without an id, slug and name. */
fun stationOf(o: JsonObject, origin: String): CatalogStation? {
    val id = o.str("id") ?: return null
    return CatalogStation(
        id, o.str("slug") ?: return null, o.str("name") ?: o.str("title") ?: return null,
        absUrl(origin, o.str("logo") ?: o.str("image")), o.str("streamUrl"),
        o.str("country"), o.str("city"), o.strs("genres"),
    )
}
