/*
 * Tests StationCatalogService against a StubServer, with catalogue files in a temporary directory
 * and a clock the tests move by hand. A maxAgeMs of one hour decides whether refresh asks the
 * server at all; once it does, the server's 304 keeps the file but gives it a new fetch time. The
 * tests also check that a restarted service publishes the file already on disk, that a
 * StationCatalogController's refreshNow asks the server even within the max age, and that the
 * Radio Browser fallback returns and stores a station the catalogue lacks.
 */
package com.talsatix.app.catalog

import com.talsatix.app.direct
import com.talsatix.app.search.SourceRbFallback
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.store.DesktopCatalogFiles
import com.talsatix.shared.catalog.stations.CatalogRefresh
import com.talsatix.shared.catalog.stations.StationCatalogService
import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class StationCatalogTest {
    private val stub = StubServer(origin = true)
    /**
     * A var so tests can step the clock within or past maxAgeMs.
     */
    private var now = 1_000_000L
    private val dir = Files.createTempDirectory("catalog").toFile()
    private val http = HttpSourceTransport("TalsaTix/test")
    private val service = StationCatalogService(DesktopCatalogFiles(dir), http, { true }, { now }, maxAgeMs = 3_600_000L)

    @AfterTest
    fun stop() {
        stub.close()
        dir.deleteRecursively()
    }

    @Test
    fun catalogueDownloadsPublishesAReaderAndIsReusedWithinMaxAge() {
        // Before any refresh the reader is there but empty.
        assertEquals(0L, service.reader.count())
        assertEquals(CatalogRefresh.DOWNLOADED, service.refresh())
        val reader = service.reader
        assertEquals(5L, reader.count())
        assertEquals(listOf("jazz-lane"), reader.search("jazz", 5).map { it.slug })
        assertEquals(listOf("night-fm", "jazz-lane", "closed-fm"), reader.inCountry("nl", 5).map { it.slug })
        assertEquals(listOf("jazz-lane"), reader.ofGenre("jazz", 5).map { it.slug })
        assertEquals(listOf("closed-fm", "jazz-lane", "night-fm"), reader.near(GeoPoint(51.9, 4.5), 5).map { it.slug })

        // Within maxAge nothing is asked; past it the server answers 304 and the catalogue is kept, fetched anew.
        now += 60_000L
        assertEquals(CatalogRefresh.REUSED, service.refresh())
        // A reuse within maxAge leaves the fetch time at the clock value of the first download.
        assertEquals(1_000_000L, reader.fetchedAtMs())
        now += 3_600_000L
        assertEquals(CatalogRefresh.REUSED, service.refresh())
        // 60 000 + 3 600 000 ms after the download is past the one-hour maxAge, so the server is
        // asked, and its 304 sets fetchedAtMs to the current clock.
        assertEquals(now, reader.fetchedAtMs())

        // A new start finds the file and publishes it before any download.
        val restarted = StationCatalogService(DesktopCatalogFiles(dir), http, { true }, { now }, maxAgeMs = 3_600_000L)
        restarted.publish()
        assertEquals(5L, restarted.reader.count())
        // One .db file after the 304 and the restart, so neither of them left a second copy.
        assertEquals(1, dir.listFiles { f -> f.name.endsWith(".db") }!!.size)
    }

    @Test
    fun checkNowAsksTheServerWithinMaxAge() {
        service.refresh()
        now += 60_000L
        // Built with direct executors and empty callbacks, so refreshNow has finished before the
        // assertions.
        StationCatalogController(service, direct, direct, direct, { _, _ -> }, {}).refreshNow()
        // The server's 304 keeps the catalogue, fetched anew.
        assertEquals(now, service.reader.fetchedAtMs())
        assertEquals(5L, service.reader.count())
    }

    @Test
    fun radioBrowserFallbackFindsAStationTheCatalogueLacks() {
        service.refresh()
        val store = StubServer.memoryStore { now }
        // Each station the fallback finds is passed to the trailing lambda, which remembers it in
        // the memory store.
        val fallback = SourceRbFallback(RadioBrowserSource({ store }, http, { null }, { now }, { false }, { service.reader }), service.reader) {
            store.rememberRbStation(it)
        }
        val found = fallback.search("lighthouse")
        assertEquals(listOf("Lighthouse Radio"), found.map { it.name })
        assertEquals("${stub.base}/stream-origin.example/live/harbour-fm", found.single().streamUrl)
        assertEquals(listOf("folk", "talk"), found.single().genres)
        // The found station is kept in the store under its uuid.
        assertEquals(listOf("9a1b"), store.rbStations().map { it.uuid })
        // A query the catalogue already answers gets no fallback results.
        assertEquals(emptyList(), fallback.search("jazz"))
    }
}
