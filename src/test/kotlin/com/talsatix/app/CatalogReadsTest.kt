package com.talsatix.app

import com.talsatix.app.browse.BrowseController
import com.talsatix.app.browse.BrowseKind
import com.talsatix.app.browse.NoLocalCountry
import com.talsatix.app.browse.NoLocalGenre
import com.talsatix.app.browse.browseId
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.home.CatalogController
import com.talsatix.app.home.HomeStatus
import com.talsatix.app.search.NoRbFallback
import com.talsatix.app.search.RecentStore
import com.talsatix.app.search.SearchController
import com.talsatix.app.show.EpisodeController
import com.talsatix.app.show.ShowController
import com.talsatix.app.surf.SurfMemoryStore
import com.talsatix.app.taste.TasteRepository
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.ShelfId
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.sync.Reachability
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CatalogReadsTest {
    private val content = TestContent()
    private val cache = MapCache()
    private val now = { 10_000_000L }
    private val log = { _: String, _: String -> }

    @AfterTest
    fun stop() = content.close()

    private val station = """{"kind":"station","id":"st-1","slug":"jazz-lane","title":"Jazz Lane","logo":"/logos/jazz.png"}"""

    private fun catalog(): CatalogController {
        val tastes = MapTastes()
        return CatalogController(
            cache, MapSettings(), content.transport, direct, direct, direct, now, log,
            SurfMemoryStore(tastes, direct, now, log), TasteRepository(tastes, direct, log),
        )
    }

    @Test
    fun homeLoadsIntoHomeUiAndItsStationCardPlaysFromTheStationPage() {
        content.route(
            "/stream-origin.example/v1/home",
            """{"blocks":[{"type":"hero","title":"Tonight","card":$station},
               {"type":"shelf","id":"hot","title":"Hot","cards":[$station,{"kind":"show","id":"p1","slug":"morning-wave","title":"Morning Wave"}]},
               {"type":"mystery"}]}""",
        )
        content.route("/stream-origin.example/v1/stations/jazz-lane", """{"station":{"id":"st-1","slug":"jazz-lane","name":"Jazz Lane","streamUrl":"https://stream-origin.example/streams/jazz"}}""")
        val home = catalog()
        home.open()
        val ui = home.state
        assertEquals(HomeStatus.READY, ui.status)
        val shelf = ui.blocks.filterIsInstance<HomeBlock.Shelf>().single()
        assertEquals(ShelfId.HOT, shelf.id)
        assertEquals(listOf(CardKind.STATION, CardKind.SHOW), shelf.cards.map { it.kind })
        assertEquals("https://stream-origin.example/logos/jazz.png", shelf.cards[0].image)
        var played: List<PlayableItem> = emptyList()
        home.play(shelf.cards[0].play!!, "TEST") { items, _ -> played = items }
        assertEquals(PlayableKind.RADIO, played.single().kind)
        assertEquals("https://stream-origin.example/streams/jazz", played.single().source.href)

        // The server fails: Home still shows the page kept from the last read.
        content.routes["/stream-origin.example/v1/home"] = { _, _ -> Answer(500, "") }
        val again = catalog()
        again.open()
        assertEquals(HomeStatus.READY, again.state.status)
        assertEquals(2, again.state.blocks.size)
    }

    @Test
    fun searchKeepsEachTabsRowsPagesOnAndFallsBackToLocalStations() {
        content.routes["/stream-origin.example/v1/search"] = { q, _ ->
            val rows = if (q["cursor"] == null) listOf(station, """{"kind":"show","id":"p1","slug":"jazz-talk","title":"Jazz Talk"}""")
            else listOf("""{"kind":"episode","id":"e9","slug":"ep-9","title":"Jazz at nine","show":{"id":"p1","slug":"jazz-talk","title":"Jazz Talk"},"audioUrl":"https://castsite.example/a.mp3"}""")
            Answer(200, """{"rows":[${rows.joinToString(",")}],"next":${if (q["cursor"] == null) "\"2\"" else "null"}}""")
        }
        val recents = object : RecentStore {
            var saved: List<String> = emptyList()
            override fun load() = saved
            override fun save(list: List<String>) { saved = list }
        }
        val local = CatalogStation("loc-1", "harbour-fm", "Harbour FM")
        val search = SearchController(
            content.transport, recents, direct, direct, direct, { _, r -> r.run(); {} }, { Reachability.ONLINE }, now, log,
            { q, _ -> if ("harbour" in q) listOf(local) else emptyList() }, NoRbFallback,
        )
        assertEquals(listOf(ResultKind.STATION), search.resultsFor("jazz", SearchTab.RADIO).ui.rows.map { it.kind })
        val all = search.resultsFor("jazz", SearchTab.ALL)
        assertEquals(listOf(ResultKind.STATION, ResultKind.SHOW), all.ui.rows.map { it.kind })
        assertTrue(all.ui.hasMore)
        all.more()
        assertEquals(ResultKind.EPISODE, all.ui.rows.last().kind)
        assertEquals(false, all.ui.hasMore)
        assertEquals(listOf(ResultKind.SHOW), search.resultsFor("jazz", SearchTab.PODCAST).ui.rows.map { it.kind })
        content.routes["/stream-origin.example/v1/search"] = { _, _ -> Answer(200, """{"rows":[]}""") }
        assertEquals(listOf("harbour-fm"), search.resultsFor("harbour", SearchTab.RADIO).ui.rows.map { it.slug })
        search.submit("jazz")
        search.submit("Harbour")
        assertEquals(listOf("Harbour", "jazz"), recents.saved)
    }

    @Test
    fun browseShowAndEpisodePagesLoad() {
        content.route("/stream-origin.example/v1/browse/genres", """{"title":"Genres","links":[{"id":"jazz","title":"Jazz","count":2}]}""")
        content.route(
            "/stream-origin.example/v1/podcasts/morning-wave",
            """{"podcast":{"id":"p1","slug":"morning-wave","title":"Morning Wave"},"episodes":[{"id":"e1","slug":"first-light","title":"First light","audioUrl":"/media/e1.mp3","publishedAtMs":5}]}""",
        )
        content.route(
            "/stream-origin.example/v1/podcasts/morning-wave/first-light",
            """{"podcast":{"id":"p1","slug":"morning-wave","title":"Morning Wave"},"episode":{"id":"e1","slug":"first-light","title":"First light"},"description":"Dawn"}""",
        )
        val browse = BrowseController(cache, content.transport, direct, direct, direct, now, log, NoLocalCountry, NoLocalGenre)
        browse.open(browseId(BrowseKind.GENRES))
        assertEquals(listOf("Jazz"), browse.state(browseId(BrowseKind.GENRES)).value!!.links.map { it.title })
        browse.open(browseId(BrowseKind.GENRE, "polka"))
        assertEquals(DetailStatus.FAILED, browse.state(browseId(BrowseKind.GENRE, "polka")).status)

        val show = ShowController(cache, content.transport, direct, direct, direct, now, log, null)
        show.open("morning-wave")
        val page = show.state("morning-wave").value!!
        assertEquals("Morning Wave", page.show.podcast.title)
        assertEquals("https://stream-origin.example/media/e1.mp3", page.episodes.single().audioUrl)

        val records = ArrayList<EpisodeRecord>()
        val episode = EpisodeController(cache, content.transport, direct, direct, direct, now, log)
        episode.onRecord = { records += it }
        episode.open("morning-wave", "first-light")
        assertEquals(DetailStatus.READY, episode.state("morning-wave", "first-light").status)
        assertEquals(listOf("Dawn"), records.map { it.description })
    }
}
