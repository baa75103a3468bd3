package com.talsatix.app.catalog

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.app.Answer
import com.talsatix.app.TestContent
import com.talsatix.app.search.SourceRbFallback
import com.talsatix.desktop.store.DesktopCatalogFiles
import com.talsatix.shared.catalog.stations.CatalogRefresh
import com.talsatix.shared.catalog.stations.StationCatalogService
import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.jdbcDiskFullProbe
import java.nio.file.Files
import java.util.Properties
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class StationCatalogTest {
    private val content = TestContent()
    private var now = 1_000_000L
    private val dir = Files.createTempDirectory("catalog").toFile()
    private val http = HttpSourceTransport("TalsaTix/test")
    private val service = StationCatalogService(DesktopCatalogFiles(dir), http, { true }, { now }, maxAgeMs = 3_600_000L)
    private val path = "/stream-origin.example/v1/catalog/stations"

    @AfterTest
    fun stop() {
        content.close()
        dir.deleteRecursively()
    }

    init {
        content.routes[path] = { _, etag ->
            if (etag == "\"v1\"") Answer(304, "") else Answer(
                200,
                """{"stations":[
                  {"id":"s1","slug":"jazz-lane","name":"Jazz Lane","streamUrl":"https://stream-origin.example/streams/jazz","country":"nl","lat":52.37,"lon":4.9,"rank":5,"genres":["Jazz"]},
                  {"id":"s2","slug":"harbour-fm","name":"Harbour FM","country":"NL","lat":51.92,"lon":4.48,"rank":3},
                  {"id":"s3","slug":"north-talk","name":"North Talk","country":"NO","lat":59.91,"lon":10.75}]}""",
                "\"v1\"",
            )
        }
    }

    @Test
    fun catalogueDownloadsPublishesAReaderAndIsReusedWithinMaxAge() {
        assertEquals(0L, service.reader.count())
        assertEquals(CatalogRefresh.DOWNLOADED, service.refresh())
        val reader = service.reader
        assertEquals(3L, reader.count())
        assertEquals(listOf("jazz-lane"), reader.search("jazz", 5).map { it.slug })
        assertEquals(listOf("jazz-lane", "harbour-fm"), reader.inCountry("nl", 5).map { it.slug })
        assertEquals(listOf("jazz-lane"), reader.ofGenre("jazz", 5).map { it.slug })
        assertEquals(listOf("harbour-fm", "jazz-lane"), reader.near(GeoPoint(51.9, 4.5), 5).map { it.slug })

        now += 60_000L
        assertEquals(CatalogRefresh.REUSED, service.refresh())
        assertEquals(1, content.hits.count { it == path })
        now += 3_600_000L
        assertEquals(CatalogRefresh.REUSED, service.refresh())
        assertEquals(2, content.hits.count { it == path })

        // A new start finds the file and publishes it before any download.
        val restarted = StationCatalogService(DesktopCatalogFiles(dir), http, { true }, { now }, maxAgeMs = 3_600_000L)
        restarted.publish()
        assertEquals(3L, restarted.reader.count())
        assertEquals(1, dir.listFiles { f -> f.name.endsWith(".db") }!!.size)
    }

    @Test
    fun radioBrowserFallbackFindsAStationTheCatalogueLacks() {
        service.refresh()
        content.route(
            "/all.api.radio-browser.info/json/stations/search",
            """[{"stationuuid":"9a1b","name":"Lighthouse Radio","url_resolved":"https://radio.example/lh","countrycode":"IE","tags":"folk,talk"},
               {"stationuuid":"77","name":"No Stream"}]""",
        )
        val driver = JdbcSqliteDriver("jdbc:sqlite:", Properties(), TalsaTixDatabase.Schema)
        val store = LocalStore(driver, object : StoreClock { override fun wallMs() = now }, jdbcDiskFullProbe, Random(1))
        val adopted = ArrayList<RbStation>()
        val fallback = SourceRbFallback(RadioBrowserSource({ store }, http, { null }, { now }, { false }, { service.reader }), service.reader) {
            adopted += it
            store.rememberRbStation(it)
        }
        val found = fallback.search("lighthouse")
        assertEquals(listOf("Lighthouse Radio"), found.map { it.name })
        assertEquals("https://radio.example/lh", found.single().streamUrl)
        assertEquals(listOf("folk", "talk"), found.single().genres)
        assertEquals(listOf("9a1b"), store.rbStations().map { it.uuid })
        assertEquals(emptyList(), fallback.search("jazz"))
    }
}
