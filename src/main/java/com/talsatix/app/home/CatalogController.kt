package com.talsatix.app.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.station.fetchStation
import com.talsatix.app.surf.SurfMemoryStore
import com.talsatix.app.taste.TasteRepository
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.CardPlay
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.parseHomeBlocks
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

enum class HomeStatus { LOADING, READY, FAILED }

/** What Home shows: its blocks for the current wave and media. */
data class HomeUi(val status: HomeStatus, val blocks: List<HomeBlock>, val wave: String?, val media: String?)

/** The home page for [wave] and [media], leaning toward [tastes]. */
fun homeRequest(wave: String?, media: String?, tastes: List<String>, etag: String?): SyncRequest = getRequest(
    "/v1/home?" + listOfNotNull(
        wave?.let { "wave=${enc(it)}" }, media?.let { "media=${enc(it)}" },
        tastes.takeIf { it.isNotEmpty() }?.let { "tastes=${enc(it.joinToString(","))}" },
    ).joinToString("&"),
    etag,
)

/**
 * Home: the blocks of the home page for the chosen wave and media (kept in [settings], so they
 * survive a restart), read through the screen cache, and what playing a card starts.
 */
class CatalogController(
    cache: ScreenCache,
    private val settings: HomeSettings,
    private val transport: SyncTransport,
    io: Executor,
    private val net: Executor,
    private val main: Executor,
    nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val surfMemory: SurfMemoryStore,
    private val tastes: TasteRepository,
) {
    private val reader = DetailRead<List<HomeBlock>>(
        "OcHome", "HOME", cache, transport, io, net, main, nowMs, log,
        keyFor = { "home:$it" },
        requestFor = { _, etag -> homeRequest(wave, media, tastes.top(5), etag) },
        parse = { parseHomeBlocks(it, CONTENT_ORIGIN) },
        itemCount = { it.size },
    )

    // Counts wave and media changes, so what reads [state] reads again after a tune.
    private var tuned by mutableIntStateOf(0)

    /** The wave Home is tuned to; null is the default mix. */
    var wave: String?
        get() = settings.get(WAVE)?.takeIf { it.isNotEmpty() }
        set(value) {
            settings.put(WAVE, value.orEmpty())
            tuned++
        }

    /** The media of the wave (radio, podcasts, ...); null is all. */
    var media: String?
        get() = settings.get(MEDIA)?.takeIf { it.isNotEmpty() }
        set(value) {
            settings.put(MEDIA, value.orEmpty())
            tuned++
        }

    val currentWave: String? get() = wave
    val currentMedia: String? get() = media

    private fun key() = "${wave.orEmpty()}/${media.orEmpty()}"

    val state: HomeUi
        get() {
            tuned
            val s = reader.state(key())
            val status = when (s.status) {
                DetailStatus.LOADING -> HomeStatus.LOADING
                DetailStatus.FAILED -> HomeStatus.FAILED
                else -> HomeStatus.READY
            }
            return HomeUi(status, s.value.orEmpty(), wave, media)
        }

    /** Shows Home: the kept page at once, then a fresh one. */
    fun open() = reader.open(key())

    fun refresh() = reader.refresh(key())

    /** Back to the default mix. */
    fun resetWave() {
        wave = null
        media = null
        refresh()
    }

    /** The station cards of Home that Surf has not shown lately, to start Surf from. */
    fun surfSeedPages(): List<HomeCard> = state.blocks.flatMap { b ->
        when (b) {
            is HomeBlock.Shelf -> b.cards
            is HomeBlock.Chart -> b.cards
            is HomeBlock.Hero -> listOf(b.card)
        }
    }.filter { it.kind == CardKind.STATION && !surfMemory.seen(it.id) }.distinctBy { it.id }

    /**
     * Plays [card]: an episode at once, a station with its stream (looked up from its page when
     * the card has none). [done] gets the items and the start index on [main]; nothing when the
     * card can't be played.
     */
    fun play(card: CardPlay, origin: String, done: (List<PlayableItem>, Int) -> Unit) {
        when (card) {
            is CardPlay.Episode -> episodePlayable(card.podcast, card.episode, System.currentTimeMillis())?.let { done(listOf(it), 0) }
            is CardPlay.Station -> stationPlayable(card.station)?.let { done(listOf(it), 0) } ?: net.execute {
                val item = fetchStation(transport, card.station.slug)?.let { stationPlayable(it.station) }
                log("OcHome", "play origin=$origin station=${card.station.slug} found=${item != null}")
                if (item != null) main.execute { done(listOf(item), 0) }
            }
        }
        (card as? CardPlay.Station)?.station?.genres?.firstOrNull()?.let { tastes.like(it) }
    }

    internal companion object {
        /** Home's wave, which a tune sets and Surf reads. */
        const val WAVE = "home.wave"
        private const val MEDIA = "home.media"
    }
}
