package com.talsatix.desktop.waveform

import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.player.parsePeaks
import com.talsatix.shared.player.peaksRequest
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import java.io.File
import java.util.concurrent.Executor

/**
 * Peak bars for a row's mini-waveform, best available source first: memory, then the warm screen
 * cache, then a peaks fetch over the transport, and only then computing locally from the item's
 * local file. A failed peaks fetch is not remembered, so the next request tries again.
 *
 * The local computation runs on the engine executor; results are always delivered on [main].
 */
class WaveformSource(
    private val transport: SyncTransport,
    private val cache: ScreenCache,
    private val localFile: (itemId: String) -> File?,
    private val localPossible: () -> Boolean = { true },
    private val net: Executor,
    private val engine: Executor,
    private val main: Executor,
    private val compute: (File) -> FloatArray? = LocalPeaks::compute,
    private val log: (String) -> Unit = {},
    private val memoryRows: Int = 16,
) {
    private val lock = Any()

    // Access-ordered, so the least recently used rows are dropped past memoryRows.
    private val memory = object : LinkedHashMap<String, FloatArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FloatArray>?) =
            size > memoryRows
    }

    /** Best-available peaks. Null when no source yields any. */
    fun peaksFor(itemId: String, onResult: (FloatArray?) -> Unit) {
        // Without a request, no source is tried, not even memory.
        val request = peaksRequest(itemId)
        if (request == null) {
            main.execute { onResult(null) }
            return
        }
        // A get on the access-ordered map reorders its entries, so even this read must hold the
        // lock.
        synchronized(lock) { memory[itemId] }?.let {
            main.execute { onResult(it) }
            return
        }
        net.execute {
            val key = KEY_PREFIX + itemId
            val cached = cache.read(key)?.body?.let { parsePeaks(it) }
            if (cached != null) {
                remember(itemId, cached)
                main.execute { onResult(cached) }
                return@execute
            }
            // A thrown exchange, a non-Http answer, a non-200 status or an unparseable body all
            // yield null and fall through to local computation.
            val fetched = runCatching { transport.exchange(request) }.getOrNull()
                .let { it as? SyncAnswer.Http }
                ?.takeIf { it.status == 200 }
                ?.let { parsePeaks(it.body)?.let { bars -> it to bars } }
            if (fetched != null) {
                val (http, bars) = fetched
                // The raw body is stored with its etag, so a later cache read parses it just as
                // the fetched answer was parsed.
                cache.put(key, http.etag, http.body)
                remember(itemId, bars)
                main.execute { onResult(bars) }
                return@execute
            }
            if (!localPossible()) {
                // Only the text before the first ':' of the item id is logged.
                log("waveform item=${itemId.substringBefore(':')} source=none")
                main.execute { onResult(null) }
                return@execute
            }
            engine.execute {
                val local = runCatching { localFile(itemId) }.getOrNull()
                    ?.let { runCatching { compute(it) }.getOrNull() }
                // A failed local computation is not remembered, so the next request retries every
                // source.
                if (local != null) remember(itemId, local)
                log("waveform item=${itemId.substringBefore(':')} source=${if (local != null) "local" else "none"}")
                main.execute { onResult(local) }
            }
        }
    }

    private fun remember(itemId: String, bars: FloatArray) =
        synchronized(lock) { memory[itemId] = bars }

    companion object {
        /** Warm-cache key prefix. */
        const val KEY_PREFIX = "peaks:"
    }
}
