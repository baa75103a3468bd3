package com.talsatix.shared.station

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.flag
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.stationOf
import com.talsatix.shared.catalog.str
import com.talsatix.shared.sync.SyncRequest

/** A song the station played (or plays now, the first). */
data class TrackRow(val title: String, val artist: String?, val image: String? = null, val atMs: Long? = null)

/** A station's page: the station with its stream and its about text. */
data class StationRecord(
    val station: CatalogStation,
    val about: String? = null,
    val recordingOptOut: Boolean = false,
)

/** Slugs are lower-case words joined by dashes; anything else is never sent. */
private val SLUG = Regex("[a-z0-9][a-z0-9-]{0,127}")

/** Whether [slug] can name a station. */
fun isStationSlug(slug: String?): Boolean = slug != null && SLUG.matches(slug)

/** The station page of [slug]; [since] asks only for tracks after that moment. */
fun stationPageRequest(slug: String, since: Long?): SyncRequest =
    getRequest("/v1/stations/${enc(slug)}" + (since?.let { "?since=$it" } ?: ""))

/** `{"station":{...}, "about":..., "recordingOptOut":bool}`. */
fun parseStationPage(body: String, origin: String): StationRecord? {
    val root = jsonObjectOf(body) ?: return null
    val station = root.obj("station")?.let { stationOf(it, origin) } ?: return null
    return StationRecord(station, root.str("about"), root.flag("recordingOptOut"))
}
