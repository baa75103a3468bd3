package com.talsatix.app.tune

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.okOrNotModified
import com.talsatix.app.taste.TasteRepository
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.str
import com.talsatix.shared.catalog.strs
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** A wave to tune to: [id] names it, [media] what it plays (radio, podcasts) or null for all. */
data class WaveSeed(val id: String, val title: String, val media: String?, val tags: List<String> = emptyList())

/** The tune sheet: open or not, where from, the wave shown now and the waves to choose from. */
data class TuneUi(
    val open: Boolean = false,
    val origin: String? = null,
    val wave: String? = null,
    val media: String? = null,
    val seeds: List<WaveSeed> = emptyList(),
    val loading: Boolean = false,
    val failed: Boolean = false,
)

/** `{"waves":[{id,title,media,tags}]}`. */
fun parseWaves(body: String): List<WaveSeed>? = jsonObjectOf(body)?.objs("waves")?.mapNotNull { w ->
    WaveSeed(w.str("id") ?: return@mapNotNull null, w.str("title").orEmpty(), w.str("media"), w.strs("tags"))
}

/**
 * The tuner: lists the waves (those matching the listener's tastes first) and launches the one
 * chosen: [onLaunch] tells the account, [onWave] makes it what Home and Surf play.
 */
class TuneController(
    private val repository: TasteRepository,
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val onLaunch: (WaveSeed, (Boolean) -> Unit) -> Unit,
    private val onWave: (WaveSeed) -> Unit,
) {
    var ui: TuneUi by mutableStateOf(TuneUi())
        private set

    /** Opens the sheet from [origin] showing [wave] and [media]. */
    fun open(origin: String, wave: String?, media: String?) {
        ui = TuneUi(open = true, origin = origin, wave = wave, media = media, loading = true)
        load(media)
    }

    /** Lists the waves of [media] instead. */
    fun setMedia(media: String?) {
        ui = ui.copy(media = media, loading = true)
        load(media)
    }

    fun close() {
        ui = ui.copy(open = false)
    }

    /** Tunes to [seed]: remembered as a taste, told to the account, then played. */
    fun launch(seed: WaveSeed) {
        repository.like(seed.id)
        seed.tags.forEach { repository.like(it) }
        onLaunch(seed) { ok ->
            log("OcTune", "launch origin=${ui.origin} accountTook=$ok")
            onWave(seed)
            ui = ui.copy(open = false, wave = seed.id, media = seed.media)
        }
    }

    private fun load(media: String?) {
        val started = nowMs()
        net.execute {
            val answer = transport.okOrNotModified(getRequest("/v1/waves" + (media?.let { "?media=${enc(it)}" } ?: "")))?.takeIf { it.status == 200 }
            val seeds = answer?.let { parseWaves(it.body) }
            val liked = repository.tags
            val ordered = seeds?.sortedByDescending { s -> (s.tags + s.id).count { it in liked } }
            log("OcTune", "waves n=${seeds?.size ?: -1} ms=${nowMs() - started}")
            main.execute { if (ui.media == media) ui = ui.copy(seeds = ordered.orEmpty(), loading = false, failed = ordered == null) }
        }
    }
}
