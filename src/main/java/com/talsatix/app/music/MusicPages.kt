package com.talsatix.app.music

import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.catalog.absUrl
import com.talsatix.shared.catalog.cardsOf
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.str
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** An artist: who they are, their songs, and the stations that play them. */
data class ArtistPage(
    val slug: String,
    val name: String,
    val about: String?,
    val songs: List<Song>,
    val stations: List<HomeCard>,
)

/** A song; on a chart, [rank] is its place. */
data class Song(val slug: String, val title: String, val artist: String, val image: String?, val rank: Int = 0)

data class ChartsPage(val title: String, val songs: List<Song>)

private fun songsOf(o: kotlinx.serialization.json.JsonObject, origin: String): List<Song> = o.objs("songs").mapIndexedNotNull { i, s ->
    Song(s.str("slug") ?: return@mapIndexedNotNull null, s.str("title").orEmpty(), s.str("artist").orEmpty(), absUrl(origin, s.str("image")), i + 1)
}

/** `{"slug","name","about","songs":[song...],"stations":[card...]}`. */
fun parseArtistPage(body: String, origin: String): ArtistPage? = jsonObjectOf(body)?.let { o ->
    ArtistPage(o.str("slug") ?: return null, o.str("name").orEmpty(), o.str("about"), songsOf(o, origin), cardsOf(o, "stations", origin))
}

/** `{"title","songs":[song...]}`, most played first. */
fun parseChartsPage(body: String, origin: String): ChartsPage? = jsonObjectOf(body)?.let { o -> ChartsPage(o.str("title").orEmpty(), songsOf(o, origin)) }

/**
 * Artist pages by slug, through the screen cache. [open] with a song names the song the page was
 * opened from; [prefetch] reads a page ahead so it shows at once when opened.
 */
class ArtistController(
    cache: ScreenCache,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    nowMs: () -> Long,
    log: (String, String) -> Unit,
) {
    private val reader = DetailRead<ArtistPage>(
        "OcArtist", "ARTIST", cache, transport, io, net, main, nowMs, log,
        keyFor = { "artist:$it" },
        requestFor = { slug, etag -> getRequest("/v1/artists/${enc(slug)}", etag) },
        parse = { parseArtistPage(it, CONTENT_ORIGIN) },
        itemCount = { it.songs.size + it.stations.size },
    )

    fun open(slug: String, song: String? = null) = reader.open(slug)

    fun prefetch(slug: String) = reader.open(slug)

    fun state(slug: String) = reader.state(slug)
}

/** The song charts, read through the screen cache. */
class ChartsController(
    cache: ScreenCache,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    nowMs: () -> Long,
    log: (String, String) -> Unit,
) {
    private val reader = DetailRead<ChartsPage>(
        "OcCharts", "CHARTS", cache, transport, io, net, main, nowMs, log,
        keyFor = { "charts" },
        requestFor = { _, etag -> getRequest("/v1/charts", etag) },
        parse = { parseChartsPage(it, CONTENT_ORIGIN) },
        itemCount = { it.songs.size },
    )

    fun open() = reader.open("")

    fun refresh() = reader.refresh("")

    val state get() = reader.state("")
}
