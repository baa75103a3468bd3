package com.talsatix.app.browse

import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailState
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.CardPlay
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.catalog.cardsOf
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.long
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.str
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** Stations of the local catalogue in a country. Blocking. */
fun interface LocalCountry {
    fun stations(countryId: String, limit: Int): List<CatalogStation>
}

object NoLocalCountry : LocalCountry {
    override fun stations(countryId: String, limit: Int): List<CatalogStation> = emptyList()
}

/** Stations of the local catalogue of a genre. Blocking. */
fun interface LocalGenre {
    fun stations(genre: String, limit: Int): List<CatalogStation>
}

object NoLocalGenre : LocalGenre {
    override fun stations(genre: String, limit: Int): List<CatalogStation> = emptyList()
}

/** The browse pages; the ones with [needsArg] take a slug or id. */
enum class BrowseKind(val path: String, val needsArg: Boolean = false) {
    RADIO("radio"), PODCASTS("podcasts"), AUDIOBOOKS("audiobooks"), GENRES("genres"), LOCATIONS("locations"),
    GENRE("genres", true), COUNTRY("countries", true), NETWORK("networks", true),
}

/** A link to a narrower page (a genre, a country, a network) with how many it holds. */
data class BrowseLink(val id: String, val title: String, val count: Int)

data class BrowseSection(val title: String, val cards: List<HomeCard>)

data class BrowsePage(val title: String, val links: List<BrowseLink>, val sections: List<BrowseSection>)

/** The page id of [kind] with [arg] as [BrowseController] takes it. */
fun browseId(kind: BrowseKind, arg: String? = null): String = if (kind.needsArg) "${kind.name}/${arg.orEmpty()}" else kind.name

/** A browse page: `{"title", "links":[{id,title,count}], "sections":[{title, cards:[...]}]}`. */
fun parseBrowsePage(body: String, origin: String): BrowsePage? = jsonObjectOf(body)?.let { root ->
    BrowsePage(
        root.str("title").orEmpty(),
        root.objs("links").mapNotNull { l -> BrowseLink(l.str("id") ?: return@mapNotNull null, l.str("title").orEmpty(), l.long("count")?.toInt() ?: 0) },
        root.objs("sections").map { s -> BrowseSection(s.str("title").orEmpty(), cardsOf(s, "cards", origin)) },
    )
}

/**
 * The browse pages (radio, podcast and audiobook hubs, genres, locations, a genre, a country, a
 * network), read through the screen cache by [browseId]. A country or genre page the server can't
 * give is made from the local station catalogue.
 */
class BrowseController(
    cache: ScreenCache,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    nowMs: () -> Long,
    log: (String, String) -> Unit,
    private val countryLocal: LocalCountry,
    private val genreLocal: LocalGenre,
) {
    private val reader = DetailRead<BrowsePage>(
        "OcBrowse", "PAGE", cache, transport, io, net, main, nowMs, log,
        keyFor = { "browse:$it" },
        requestFor = { id, etag ->
            val kind = BrowseKind.valueOf(id.substringBefore('/'))
            getRequest("/v1/browse/${kind.path}" + (if (kind.needsArg) "/" + enc(id.substringAfter('/')) else ""), etag)
        },
        parse = { parseBrowsePage(it, CONTENT_ORIGIN) },
        itemCount = { p -> p.links.size + p.sections.sumOf { it.cards.size } },
    )
    private val localPages = HashMap<String, BrowsePage?>()

    fun open(id: String) = reader.open(id)

    fun refresh(id: String) = reader.refresh(id)

    fun state(id: String): DetailState<BrowsePage> {
        val s = reader.state(id)
        if (s.status != DetailStatus.FAILED) return s
        val page = localPages.getOrPut(id) { localPage(id) } ?: return s
        return DetailState(DetailStatus.READY, page)
    }

    private fun localPage(id: String): BrowsePage? {
        val arg = id.substringAfter('/', "")
        val stations = when (BrowseKind.valueOf(id.substringBefore('/'))) {
            BrowseKind.COUNTRY -> countryLocal.stations(arg, MAX_LOCAL)
            BrowseKind.GENRE -> genreLocal.stations(arg, MAX_LOCAL)
            else -> return null
        }.takeIf { it.isNotEmpty() } ?: return null
        val cards = stations.map { HomeCard(CardKind.STATION, it.id, it.slug, it.name, it.city, it.logo, play = CardPlay.Station(it)) }
        return BrowsePage(arg, emptyList(), listOf(BrowseSection("", cards)))
    }

    private companion object {
        const val MAX_LOCAL = 100
    }
}
