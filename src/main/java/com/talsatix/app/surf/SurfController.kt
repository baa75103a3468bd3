package com.talsatix.app.surf

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.home.CatalogController
import com.talsatix.app.home.HomeSettings
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.taste.SignalSender
import com.talsatix.app.taste.TasteRepository
import com.talsatix.app.tune.WaveSeed
import com.talsatix.shared.catalog.CardPlay
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.catalog.cardsOf
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.surf.WarmSkip
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** What Surf shows: the wave, the card on screen and why the last move skipped, if it did. */
data class SurfUi(val wave: String?, val card: HomeCard?, val left: Int, val loading: Boolean, val skipped: WarmSkip?)

/**
 * Surf: one card at a time from the deck of the wave (the seed cards first, then the server's
 * deck), leaving out what was shown lately. Moving on tells the server how long a card was
 * watched; a like counts as a taste too. Offline, [sweep] names the skip.
 */
class SurfController(
    cache: ScreenCache,
    private val settings: HomeSettings,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    nowMs: () -> Long,
    log: (String, String) -> Unit,
    private val tastes: TasteRepository,
    private val signals: SignalSender,
    private val memoryClock: StoreClock,
    private val reachability: () -> Boolean,
    private val memoryStore: SurfMemoryStore,
    private val sweep: () -> WarmSkip?,
) {
    private val reader = DetailRead<List<HomeCard>>(
        "OcSurf", "DECK", cache, transport, io, net, main, nowMs, log,
        keyFor = { "surf:$it" },
        requestFor = { wave, etag -> getRequest("/v1/surf" + (wave.takeIf { it.isNotEmpty() }?.let { "?wave=${enc(it)}" } ?: ""), etag) },
        parse = { body -> jsonObjectOf(body)?.let { cardsOf(it, "cards", CONTENT_ORIGIN) } },
        itemCount = { it.size },
    )
    private var seeds: List<HomeCard> by mutableStateOf(emptyList())
    private var passed: Set<String> by mutableStateOf(emptySet())
    private var skipped: WarmSkip? by mutableStateOf(null)
    private var shownAt = 0L

    private val wave: String get() = settings.get(CatalogController.WAVE).orEmpty()

    private fun deck(): List<HomeCard> =
        (seeds + reader.state(wave).value.orEmpty()).distinctBy { it.id }.filter { it.id !in passed && (it.play != null) }

    val state: SurfUi
        get() {
            val deck = deck()
            return SurfUi(wave.ifEmpty { null }, deck.firstOrNull(), deck.size, reader.state(wave).status == DetailStatus.LOADING && deck.isEmpty(), skipped)
        }

    /** Surf became visible (or hidden): the deck is read and the card on screen counted as shown. */
    fun onShown(shown: Boolean) {
        if (!shown) return
        reader.open(wave)
        shownAt = memoryClock.wallMs()
        state.card?.let { memoryStore.remember(it.id) }
    }

    /** Surfs [seed]'s wave, starting from [seedPages]. */
    fun setWave(seed: WaveSeed, seedPages: List<HomeCard>) {
        settings.put(CatalogController.WAVE, seed.id)
        seeds = seedPages.filter { !memoryStore.seen(it.id) }
        passed = emptySet()
        reader.open(seed.id)
    }

    /** Moves on from the card on screen. */
    fun next() {
        val card = state.card ?: return
        skipped = sweep()
        if (skipped == null) signals.send("dwell", card.id, memoryClock.wallMs() - shownAt)
        passed = passed + card.id
        shownAt = memoryClock.wallMs()
        state.card?.let { memoryStore.remember(it.id) }
        if (deck().size < REFILL_AT && reachability()) reader.refresh(wave)
    }

    /** Likes the card on screen: a signal, and its genres count as tastes. */
    fun like() {
        val card = state.card ?: return
        signals.send("like", card.id)
        (card.play as? CardPlay.Station)?.station?.genres?.forEach { tastes.like(it) }
    }

    private companion object {
        const val REFILL_AT = 3
    }
}
