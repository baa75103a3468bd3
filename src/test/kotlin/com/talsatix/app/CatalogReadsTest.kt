/*
 * Runs the catalogue controllers against a StubServer through a real HttpSyncTransport: Home
 * loading, reuse of kept pages and tuning, signal batches sent again after a lost answer, search
 * tabs with paging and a local fallback, and browse, show and episode pages. Every controller gets
 * the direct executor for its io, net and main work, so each call has finished before the next
 * assertion. A fixed clock and one in-memory screen cache are shared by the controllers a test
 * builds, so a later controller can see what an earlier one kept. The log lambda collects each
 * message into reads, where a test can check the status of the last request.
 */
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
import com.talsatix.app.search.SearchController
import com.talsatix.app.show.EpisodeController
import com.talsatix.app.show.ShowController
import com.talsatix.app.surf.SurfMemoryStore
import com.talsatix.app.taste.SignalSender
import com.talsatix.app.taste.TasteRepository
import com.talsatix.desktop.home.MemoryHomeSettings
import com.talsatix.desktop.home.MemoryRecent
import com.talsatix.desktop.home.MemoryScreenCache
import com.talsatix.desktop.home.MemoryTasteSettings
import com.talsatix.desktop.platform.AnonymousCredentials
import com.talsatix.desktop.download.StubServer
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.ShelfId
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.HttpSyncTransport
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class CatalogReadsTest {
    /**
     * Closed in stop after each test; the Home test closes it partway through and opens a new one
     * for its last part.
     */
    private val stub = StubServer(origin = true)
    private val transport = HttpSyncTransport("https://stream-origin.example", AnonymousCredentials, "TalsaTix/test")
    /**
     * A fixed clock, so cache ages and signal times do not change during a test.
     */
    private val now = { 10_000_000L }
    /**
     * Shared by every controller built here, so a second catalog() starts from the pages the first
     * one kept.
     */
    private val cache = MemoryScreenCache(now)
    private val reads = ArrayList<String>()
    /**
     * Keeps each message in order; the Home test reads the last one to see the HTTP status of its
     * refresh.
     */
    private val log = { _: String, line: String -> reads += line }

    @AfterTest
    fun stop() = stub.close()

    /**
     * Each call gives a new controller with fresh Home and taste settings but the shared cache,
     * transport, clock and log; the surf store and the taste repository share one taste settings
     * object.
     */
    private fun catalog(): CatalogController {
        val tastes = MemoryTasteSettings()
        return CatalogController(
            cache, MemoryHomeSettings(), transport, direct, direct, direct, now, log,
            SurfMemoryStore(tastes, direct, now, log), TasteRepository(tastes, direct, log),
        )
    }

    @Test
    fun homeLoadsIntoHomeUiAndItsStationCardPlays() {
        val home = catalog()
        // With direct executors, open has finished its read before state is taken on the next
        // line.
        home.open()
        val ui = home.state
        assertEquals(HomeStatus.READY, ui.status)
        assertTrue(ui.blocks.first() is HomeBlock.Hero)
        val shelves = ui.blocks.filterIsInstance<HomeBlock.Shelf>().associateBy { it.id }
        // Compared as a set, so only which shelves exist matters, not their order.
        assertEquals(setOf(ShelfId.HOT, ShelfId.STATIONS, ShelfId.NEW, ShelfId.PODCASTS, ShelfId.BOOKS), shelves.keys)
        val best = shelves.getValue(ShelfId.STATIONS).cards[0]
        assertEquals("night-fm", best.slug)
        var played: List<PlayableItem> = emptyList()
        // The callback gets the items that the card's play action resolves to; exactly one radio
        // item is expected.
        home.play(best.play!!, "TEST") { items, _ -> played = items }
        assertEquals(PlayableKind.RADIO, played.single().kind)
        // The stream address comes back under the StubServer's base, with the origin host as a
        // path segment.
        assertEquals("${stub.base}/stream-origin.example/live/night-fm", played.single().source.href)

        // Read again with the kept etag: unchanged. Then the server goes: Home still shows the kept page.
        home.refresh()
        // The line itself is the failure message, so a failed run shows what was logged.
        assertTrue(reads.last().contains("status=304"), reads.last())
        stub.close()
        // A fresh controller over the same cache, opened while the server is closed, must rebuild
        // the same blocks from what was kept.
        val again = catalog()
        again.open()
        assertEquals(HomeStatus.READY, again.state.status)
        assertEquals(ui.blocks, again.state.blocks)

        // A wave leans the stations toward its tags; radio alone leaves the podcast shelves out.
        StubServer(origin = true).use {
            // Wave and media are set before open, so this open reflects both.
            again.wave = "news"
            again.media = "radio"
            again.open()
            val tuned = again.state.blocks.filterIsInstance<HomeBlock.Shelf>()
            assertEquals(listOf(ShelfId.HOT, ShelfId.STATIONS), tuned.map { it.id })
            // With the news wave, night-fm, which led the stations shelf before, is now fourth.
            assertEquals(listOf("north-talk", "harbour-fm", "closed-fm", "night-fm", "jazz-lane"), tuned[1].cards.map { it.slug })
        }
    }

    @Test
    fun signalsSentAgainAfterALostAnswerKeepTheirBatchId() {
        val sent = ArrayList<Pair<String, List<String>>>()
        // Records the batch id and signal ids of each request, fails the first exchange as
        // unreachable and answers 200 to every later one.
        val transport = object : SyncTransport {
            override fun exchange(request: SyncRequest): SyncAnswer {
                val body = Json.parseToJsonElement(request.body!!).jsonObject
                sent += body["batch"]!!.jsonPrimitive.content to body["signals"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
                // The server takes the first send, but its answer is lost on the way back.
                return if (sent.size == 1) SyncAnswer.Unreachable(UnreachableReason.CONNECTION) else SyncAnswer.Http(200, "{}", null)
            }
        }
        val signals = SignalSender(transport, direct, direct, { AccountId("a") }, { Reachability.ONLINE }, now, Random(1), log)
        signals.send("like", "night-fm")
        signals.send("like", "jazz-lane")
        // The lost batch goes again whole under its id, so the server counts it once; the like after it goes next.
        val (first, again, next) = sent
        // Equal pairs mean the same batch id and the same signal ids.
        assertEquals(first, again)
        assertEquals(listOf("jazz-lane"), next.second)
        // The second like goes under a new batch id, so the server does not take it for the resent
        // batch.
        assertNotEquals(first.first, next.first)
    }

    @Test
    fun searchKeepsEachTabsRowsPagesOnAndFallsBackToLocalStations() {
        val recents = MemoryRecent()
        val local = CatalogStation("loc-1", "lighthouse-fm", "Lighthouse FM")
        // The lambda after the executors runs its task at once and returns an empty lambda; the
        // local lookup answers only queries that contain "lighthouse".
        val search = SearchController(
            transport, recents, direct, direct, direct, { _, r -> r.run(); {} }, { Reachability.ONLINE }, now, log,
            { q, _ -> if ("lighthouse" in q) listOf(local) else emptyList() }, NoRbFallback,
        )
        val all = search.resultsFor("night", SearchTab.ALL)
        assertEquals(listOf(ResultKind.STATION, ResultKind.STATION, ResultKind.SHOW, ResultKind.EPISODE), all.ui.rows.map { it.kind })
        // The first page of the ALL tab has more rows; one call to more appends an artist row and
        // ends paging.
        assertTrue(all.ui.hasMore)
        all.more()
        assertEquals(ResultKind.ARTIST, all.ui.rows.last().kind)
        assertEquals(false, all.ui.hasMore)
        assertEquals(listOf("night-fm", "jazz-lane"), search.resultsFor("night", SearchTab.RADIO).ui.rows.map { it.slug })
        assertEquals(listOf(ResultKind.SHOW, ResultKind.EPISODE), search.resultsFor("night", SearchTab.PODCAST).ui.rows.map { it.kind })
        // The local lookup matches this query, and its station is the only radio row.
        assertEquals(listOf("lighthouse-fm"), search.resultsFor("lighthouse", SearchTab.RADIO).ui.rows.map { it.slug })
        search.submit("night")
        search.submit("Lighthouse")
        // Recents come back newest first, with the case kept as submitted.
        assertEquals(listOf("Lighthouse", "night"), recents.load())
    }

    @Test
    fun browseShowAndEpisodePagesLoad() {
        val browse = BrowseController(cache, transport, direct, direct, direct, now, log, NoLocalCountry, NoLocalGenre)
        // Browse pages are keyed by browseId, so open and state must be given the same kind and
        // code.
        browse.open(browseId(BrowseKind.COUNTRY, "NL"))
        val nl = browse.state(browseId(BrowseKind.COUNTRY, "NL")).value!!
        assertEquals(listOf("Amsterdam", "Rotterdam", "Utrecht"), nl.sections.map { it.title })
        assertEquals(listOf("Nightwave Group"), nl.links.map { it.title })
        browse.open(browseId(BrowseKind.GENRE, "polka"))
        // An unknown genre ends as FAILED.
        assertEquals(DetailStatus.FAILED, browse.state(browseId(BrowseKind.GENRE, "polka")).status)

        val show = ShowController(cache, transport, direct, direct, direct, now, log, null)
        show.open("morning-wave")
        val page = show.state("morning-wave").value!!
        assertEquals("Morning Wave", page.show.podcast.title)
        // Episode audio addresses also come back under the StubServer's base.
        assertEquals("${stub.base}/castsite.example/media/morning-wave/first-light.wav", page.episodes.single().audioUrl)

        val records = ArrayList<EpisodeRecord>()
        val episode = EpisodeController(cache, transport, direct, direct, direct, now, log)
        // Set before open, so the record read during open is captured.
        episode.onRecord = { records += it }
        episode.open("morning-wave", "first-light")
        assertEquals(DetailStatus.READY, episode.state("morning-wave", "first-light").status)
        assertEquals(listOf("The first tone."), records.map { it.description })
    }
}
