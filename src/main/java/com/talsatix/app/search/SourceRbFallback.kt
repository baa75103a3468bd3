package com.talsatix.app.search

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.sources.radiobrowser.RbStation

/**
 * The radio-browser directory as Search's last resort for stations: asked only when the local
 * catalogue has none for the query; each station offered is handed to [adopt] (kept on this
 * computer, so it can be found and played again).
 */
class SourceRbFallback(
    private val source: RadioBrowserSource,
    private val reader: StationCatalogReader,
    private val adopt: (RbStation) -> Unit,
) : RbFallback {
    override fun search(query: String): List<CatalogStation> {
        if (reader.search(query, 1).isNotEmpty()) return emptyList()
        return source.search(query).map { rb ->
            adopt(rb)
            CatalogStation(
                id = "rb-${rb.uuid}", slug = "rb-${rb.uuid.lowercase()}", name = rb.name, logo = rb.favicon, streamUrl = rb.url,
                country = rb.countryCode, genres = rb.tags?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty(),
            )
        }
    }
}
