/*
 * Turns a catalogue station into a radio player item, keyed by the station id. A station without a
 * stream address that parseSafeMediaUrl accepts yields no item.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.RecordKind

/** The player item of a station, or null without a safe stream URL. */
fun stationPlayable(station: CatalogStation): PlayableItem? {
    // Any result other than Ok yields null.
    val url = (parseSafeMediaUrl(station.streamUrl) as? SafeMediaUrlResult.Ok)?.url ?: return null
    // The subtitle joins city and country, for example "A, B". With only one of them it is that
    // value alone, and with neither it is null rather than an empty string.
    return PlayableItem(
        id = playableId(PlayableKind.RADIO, station.id),
        kind = PlayableKind.RADIO,
        title = station.name,
        subtitle = listOfNotNull(station.city, station.country).joinToString(", ").ifEmpty { null },
        source = url,
        artwork = station.logo,
        ref = PlayRef(RecordKind.STATION, station.id, station.id),
        stationSlug = station.slug,
    )
}
