/*
 * Supplies the station picker with three sources of PickStation: favourites from the library
 * view's stations, recents from its history, and a radio search sent over the transport.
 * Favourites and recents are rebuilt on every read and are empty when the library has no view.
 * Search builds its request on the caller's thread, runs the exchange on net, and always answers
 * once on main, with an empty list when anything fails.
 */
package com.talsatix.desktop.record

import com.talsatix.app.store.LibraryController
import com.talsatix.desktop.record.ui.PickStation
import com.talsatix.desktop.record.ui.StationChoices
import com.talsatix.shared.library.HistoryRow
import com.talsatix.shared.library.liveStationId
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.parseSearchPage
import com.talsatix.shared.search.searchPageRequest
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

// Live-station favourites, recents and radio search for the station picker.
// Favourites and recents come from the library view; search runs on [net]
// and reports back on [main].
internal class LiveStationChoices(
    private val library: LibraryController,
    private val transport: SyncTransport,
    private val origin: String,
    private val net: Executor,
    private val main: Executor,
) : StationChoices {

    // Stations without a slug are skipped; the slug stands in for a missing title.
    override val favorites: List<PickStation> get() =
        (library.view?.stations ?: emptyList()).mapNotNull { r ->
            val slug = r.slug ?: return@mapNotNull null
            PickStation(r.id, slug, r.title ?: slug, r.artwork)
        }

    /**
     * Only STATION history rows count, and distinctBy keeps the first row for each id, so a
     * station played many times shows once, in history order.
     */
    override val recents: List<PickStation> get() =
        (library.view?.history ?: emptyList())
            .filter { it.kind == RecordKind.STATION }
            .mapNotNull(::pick)
            .distinctBy { it.id }

    private fun pick(h: HistoryRow): PickStation? {
        // The played item wins over the listed one; a row with neither, no station slug or no live
        // id is dropped.
        val item = h.play ?: h.item ?: return null
        val slug = item.stationSlug ?: return null
        val id = liveStationId(item) ?: return null
        return PickStation(
            id = id,
            slug = slug,
            name = h.title,
            streamUrl = item.source.href,
            logo = h.artwork,
        )
    }

    override fun search(query: String, done: (List<PickStation>) -> Unit) {
        val req = searchPageRequest(query, SearchTab.RADIO)
        // With no request for this query, the callback still fires later on main with an empty
        // list, so callers handle one path.
        if (req == null) {
            main.execute { done(emptyList()) }
            return
        }
        net.execute {
            // Any exception from the exchange is handled like a bad answer and yields empty
            // results, not an error.
            val answer = try {
                transport.exchange(req)
            } catch (e: Exception) {
                null
            }
            // Only an Http answer with a 2xx status is parsed; any other answer or status leaves
            // rows empty.
            val rows = (answer as? SyncAnswer.Http)
                ?.takeIf { it.status in 200..299 }
                ?.let { parseSearchPage(it.body, origin, SearchTab.RADIO) }
                ?.rows
                .orEmpty()
            // A search page can mix result kinds, and only stations become picks.
            val picks = rows.filter { it.kind == ResultKind.STATION }
                .map { PickStation(it.id, it.slug, it.title, it.image) }
            main.execute { done(picks) }
        }
    }
}
