package com.talsatix.app.search

import com.talsatix.app.browse.LocalCountry
import com.talsatix.app.browse.LocalGenre
import com.talsatix.app.nearby.LocalNearby
import com.talsatix.shared.catalog.stations.StationCatalogReader

/** The local station catalogue as Nearby, Search, a country and a genre page read it. */
class LocalCatalogViews(reader: StationCatalogReader) {
    val nearby = LocalNearby { point, limit -> reader.near(point, limit) }
    val search = LocalStations { query, limit -> reader.search(query, limit) }
    val country = LocalCountry { code, limit -> reader.inCountry(code, limit) }
    val genre = LocalGenre { genre, limit -> reader.ofGenre(genre, limit) }
}
