package com.talsatix.shared.video

import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.str
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * What a screen needs to find the video of an item on the content server: its [transport], the
 * [background] executor to ask on, the [ui] executor to answer on, the wall [clock] and the [log].
 * The server's answer (a video or none) is kept for [KEEP_MS].
 */
class VideoResolver(
    val transport: SyncTransport,
    val background: Executor,
    val ui: Executor,
    val clock: () -> Long,
    val log: (String) -> Unit,
) {
    /** Answers by item and song: the video id or null for none, with when it came. */
    private val known = ConcurrentHashMap<String, Pair<String?, Long>>()

    /**
     * The video id of the item [itemId] (of a station, the one of the song [title] it plays) to
     * [answer] on [ui]: `GET /v1/video?item=…[&title=…]`, `{"id": "…"}`; null when it has none
     * or the server can't say.
     */
    fun find(itemId: String, title: String?, answer: (String?) -> Unit) {
        val key = itemId + "\n" + title.orEmpty()
        val kept = known[key]
        if (kept != null && clock() - kept.second < KEEP_MS) return ui.execute { answer(kept.first) }
        background.execute {
            val reply = try {
                transport.exchange(getRequest("/v1/video?item=${enc(itemId)}" + (title?.let { "&title=${enc(it)}" } ?: "")))
            } catch (e: RuntimeException) {
                null
            }
            val said = reply is SyncAnswer.Http && (reply.status == 200 || reply.status == 404)
            val id = (reply as? SyncAnswer.Http)?.takeIf { it.status == 200 }?.let { jsonObjectOf(it.body)?.str("id") }
            if (said) known[key] = id to clock()
            log("video lookup item=$itemId song=${title != null} found=${id != null}")
            ui.execute { answer(id) }
        }
    }

    private companion object {
        const val KEEP_MS = 10 * 60_000L
    }
}
