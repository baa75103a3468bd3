package com.talsatix.app.station

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.station.parseStationPage
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.ui.strings.OcStr
import java.util.concurrent.Executor

/**
 * What opening a station may do where it is opened: the item playing now ([hasOne]), start an
 * item, open a podcast, show a short message, and carry on with what is loaded.
 */
class OpenHost(
    val hasOne: () -> PlayableItem?,
    val play: (PlayableItem) -> Unit,
    val openPodcast: (String) -> Unit,
    val openLabel: (OcStr) -> Unit,
    val playMyLatest: () -> Unit,
)

/**
 * Opens a station by its slug: the one playing already carries on; one with a known stream starts
 * at once; else its page (kept copy first, then the server) gives the stream. [opening] and [phase]
 * say how far it got until the player takes over; a station without a stream says so.
 */
class StationOpener private constructor(
    private val cache: ScreenCache,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
) {
    var opening: Opening? by mutableStateOf(null)
        private set
    var phase: OpenPhase by mutableStateOf(OpenPhase.LOOKING_UP)
        private set

    /** The player id the current opening waits for, once its stream is known. */
    var expectedId: String? by mutableStateOf(null)
        private set

    private var generation = 0
    private var last: Triple<String, CatalogStation?, OpenHost>? = null

    fun open(slug: String, known: CatalogStation?, host: OpenHost) {
        last = Triple(slug, known, host)
        val gen = ++generation
        if (host.hasOne()?.stationSlug == slug) {
            opening = null
            host.playMyLatest()
            return
        }
        opening = Opening(slug, known?.name, known?.logo)
        phase = OpenPhase.LOOKING_UP
        val direct = known?.let { stationPlayable(it) }
        if (direct != null) return start(direct, host)
        val started = nowMs()
        io.execute {
            val kept = runCatching { cache.read(KEY + slug) }.getOrNull()?.let { parseStationPage(it.body, CONTENT_ORIGIN) }
            val keptItem = kept?.let { stationPlayable(it.station) }
            if (keptItem != null) return@execute main.execute { if (gen == generation) start(keptItem, host) }
            net.execute {
                val page = fetchStation(transport, slug)
                page?.let { p -> io.execute { cache.put(KEY + slug, null, stationJson(p.station)) } }
                val item = page?.let { stationPlayable(it.station) }
                log("OcOpen", "station found=${page != null} stream=${item != null} ms=${nowMs() - started}")
                main.execute {
                    if (gen != generation) return@execute
                    if (item != null) start(item, host) else {
                        phase = OpenPhase.FAILED
                        host.openLabel(OcStr.player_stream_unreachable)
                    }
                }
            }
        }
    }

    /** Opens the last station again. */
    fun retry() {
        last?.let { (slug, known, host) -> open(slug, known, host) }
    }

    /** Gives up the opening. */
    fun stop() {
        generation++
        opening = null
        expectedId = null
    }

    /** The player shows [mediaId]: an opening that waited for it is done. */
    fun settled(mediaId: String?) {
        if (mediaId != null && mediaId == expectedId) stop()
    }

    private fun start(item: PlayableItem, host: OpenHost) {
        phase = OpenPhase.STARTING
        expectedId = item.id
        opening = opening?.copy(name = opening?.name ?: item.title, logo = opening?.logo ?: item.artwork)
        host.play(item)
    }

    companion object {
        private const val KEY = "station:"

        fun create(
            cache: ScreenCache,
            transport: SyncTransport,
            io: Executor,
            net: Executor,
            main: Executor,
            nowMs: () -> Long,
            log: (String, String) -> Unit,
        ): StationOpener = StationOpener(cache, transport, io, net, main, nowMs, log)

        /** The station as a page body that [parseStationPage] reads back. */
        private fun stationJson(s: CatalogStation): String = kotlinx.serialization.json.buildJsonObject {
            put("station", kotlinx.serialization.json.buildJsonObject {
                listOf("id" to s.id, "slug" to s.slug, "name" to s.name, "logo" to s.logo, "streamUrl" to s.streamUrl, "country" to s.country, "city" to s.city)
                    .forEach { (k, v) -> v?.let { put(k, kotlinx.serialization.json.JsonPrimitive(it)) } }
            })
        }.toString()
    }
}
