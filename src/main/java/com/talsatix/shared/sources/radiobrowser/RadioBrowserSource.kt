package com.talsatix.shared.sources.radiobrowser

import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.StreamFailure
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.sources.Policy
import com.talsatix.shared.sources.Source
import com.talsatix.shared.store.LocalStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Stations from the radio-browser directory: the ones remembered on this computer that match, then
 * the directory's own search (answers kept for [CACHE_MS]). While the server answers, stations the
 * station catalogue has by name are left to the catalogue. The source policy can switch the
 * directory off; the remembered stations still answer then.
 */
class RadioBrowserSource(
    private val localCandidates: () -> LocalStore,
    private val transport: HttpSourceTransport,
    private val policy: () -> Policy?,
    private val nowMs: () -> Long,
    private val serverDown: () -> Boolean,
    private val reader: () -> StationCatalogReader?,
) {
    private val answers = HashMap<String, Pair<Long, List<RbStation>>>()

    /** Stations whose name matches [query]. Blocking. */
    fun search(query: String, limit: Int = 20): List<RbStation> {
        val q = query.trim().takeIf { it.isNotEmpty() } ?: return emptyList()
        val remembered = runCatching { localCandidates().rbStations() }.getOrDefault(emptyList())
            .filter { it.name.contains(q, ignoreCase = true) }
        val remote = if (policy()?.enabled(Source.RADIO_BROWSER) == false) emptyList() else directory(q.lowercase(), limit)
        val catalogue = reader()?.takeIf { !serverDown() }
        return (remembered + remote).distinctBy { it.uuid }
            .filter { rb -> catalogue?.search(rb.name, 5)?.none { it.name.equals(rb.name, ignoreCase = true) } ?: true }
            .take(limit)
    }

    /**
     * Another address for the live station [item] whose stream keeps failing: from the second
     * [attempt] on, a directory station of the same name with a different address, a new one
     * each attempt; null when there is none. Blocking.
     */
    fun recover(item: PlayableItem, failure: StreamFailure, attempt: Int): PlayableItem? {
        if (attempt < 2 || !item.kind.isLive()) return null
        val others = search(item.title, 10).filter { it.name.equals(item.title, ignoreCase = true) }
            .mapNotNull { (parseSafeMediaUrl(it.url) as? SafeMediaUrlResult.Ok)?.url }
            .filter { it != item.source }
        if (others.isEmpty()) return null
        return item.copy(source = others[(attempt - 2) % others.size])
    }

    private fun directory(q: String, limit: Int): List<RbStation> {
        synchronized(answers) { answers["$limit:$q"]?.takeIf { nowMs() - it.first < CACHE_MS }?.let { return it.second } }
        val answer = transport.get("$BASE/json/stations/search?name=${enc(q)}&limit=$limit&hidebroken=true&order=clickcount&reverse=true")
            ?.takeIf { it.status == 200 } ?: return emptyList()
        val found = parseRbStations(answer.text())
        synchronized(answers) { answers["$limit:$q"] = nowMs() to found }
        return found
    }

    companion object {
        const val BASE = "https://all.api.radio-browser.info"
        private const val CACHE_MS = 10 * 60_000L
    }
}

/** A radio-browser station list (`stationuuid`, `name`, `url_resolved` or `url`, `favicon`, `countrycode`, `tags`). */
fun parseRbStations(body: String): List<RbStation> {
    val arr = runCatching { Json.parseToJsonElement(body) as? JsonArray }.getOrNull() ?: return emptyList()
    fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
    return arr.filterIsInstance<JsonObject>().mapNotNull { o ->
        RbStation(o.s("stationuuid") ?: return@mapNotNull null, o.s("name")?.trim() ?: return@mapNotNull null, o.s("url_resolved") ?: o.s("url") ?: return@mapNotNull null, o.s("favicon"), o.s("countrycode"), o.s("tags"))
    }
}
