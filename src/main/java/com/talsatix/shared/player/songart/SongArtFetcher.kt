package com.talsatix.shared.player.songart

import com.talsatix.shared.sources.DeezerDirect
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder
import java.util.concurrent.Executor

/**
 * Finds the cover of the song a station plays, by its title: from the [cache], else the
 * service (`GET /v1/songart?title=…` over [transport], `{"url": "https://…"}`), else [direct].
 * A title is looked up once it has stayed for [SETTLE_MS]; the lookup runs on [net] and a cover
 * found for the title still wanted goes to [onCover] on [main]. [schedule] runs a task later and
 * returns its cancel.
 */
class SongArtFetcher(
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    private val schedule: (Long, Runnable) -> () -> Unit,
    private val onCover: (String) -> Unit,
    private val log: (String) -> Unit,
) {
    var direct: DeezerDirect? = null
    var cache: SongArtCache? = null

    @Volatile
    private var wanted: String? = null
    private var pending: (() -> Unit)? = null

    /** The title now playing; null stops looking. Called on [main]. */
    fun lookup(title: String?) {
        pending?.invoke()
        pending = null
        wanted = title
        if (title == null) return
        pending = schedule(SETTLE_MS, Runnable { net.execute { find(title) } })
    }

    fun close() = lookup(null)

    private fun find(title: String) {
        if (wanted != title) return
        val known = cache?.get(title)
        val url = if (known != null) known.getOrNull() else {
            val found = fromService(title) ?: runCatching { direct?.cover(title) }.getOrNull()
            cache?.put(title, found)
            log("song art ${if (found != null) "found" else "none"}")
            found
        }
        if (url != null) main.execute { if (wanted == title) onCover(url) }
    }

    private fun fromService(title: String): String? {
        val answer = try {
            transport.exchange(SyncRequest("GET", "/v1/songart?title=" + URLEncoder.encode(title, Charsets.UTF_8)))
        } catch (e: RuntimeException) {
            return null
        }
        if (answer !is SyncAnswer.Http || answer.status != 200) return null
        return runCatching { Json.parseToJsonElement(answer.body).jsonObject["url"]?.jsonPrimitive?.content }
            .getOrNull()?.takeIf { it.startsWith("https://") }
    }

    private companion object {
        const val SETTLE_MS = 1_500L
    }
}
