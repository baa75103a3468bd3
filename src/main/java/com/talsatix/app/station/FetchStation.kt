package com.talsatix.app.station

import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.okOrNotModified
import com.talsatix.shared.station.StationRecord
import com.talsatix.shared.station.isStationSlug
import com.talsatix.shared.station.parseStationPage
import com.talsatix.shared.station.stationPageRequest
import com.talsatix.shared.sync.SyncTransport

/** The page of station [slug] from the server, or null when it can't be had. Blocking. */
fun fetchStation(transport: SyncTransport, slug: String): StationRecord? {
    if (!isStationSlug(slug)) return null
    val answer = transport.okOrNotModified(stationPageRequest(slug, since = null))?.takeIf { it.status == 200 } ?: return null
    return parseStationPage(answer.body, CONTENT_ORIGIN)
}
