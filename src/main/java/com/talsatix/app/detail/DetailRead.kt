package com.talsatix.app.detail

import androidx.compose.runtime.mutableStateMapOf
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** The origin the content pages come from; their relative links are read against it. */
const val CONTENT_ORIGIN = "https://stream-origin.example"

enum class DetailStatus { LOADING, READY, EMPTY, FAILED }

/** What a page shows: its status and, once read, its value (kept while a refresh runs or fails). */
data class DetailState<out T>(val status: DetailStatus, val value: T? = null)

/** The answer to [request] when it is a 200 or a 304, else null (a thrown exchange included). */
fun SyncTransport.okOrNotModified(request: SyncRequest): SyncAnswer.Http? =
    (runCatching { exchange(request) }.getOrNull() as? SyncAnswer.Http)?.takeIf { it.status == 200 || it.status == 304 }

/**
 * One kind of server page, read per id: the kept copy from [cache] is shown at once, then the page
 * is fetched with its etag (unless the copy is younger than [freshMs]); a new page replaces the
 * copy in the cache and on screen, a 304 keeps it, a failure shows FAILED only when nothing is
 * kept. Cache work runs on [io], the fetch on [net], state changes on [main].
 */
class DetailRead<T>(
    private val tag: String,
    private val kind: String,
    private val cache: ScreenCache,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val keyFor: (String) -> String,
    private val requestFor: (String, String?) -> SyncRequest,
    private val parse: (String) -> T?,
    private val itemCount: (T) -> Int,
    private val freshMs: Long = 60_000L,
) {
    private val states = mutableStateMapOf<String, DetailState<T>>()

    /** The page of [id] as it stands; LOADING before the first [open]. */
    fun state(id: String): DetailState<T> = states[id] ?: DetailState(DetailStatus.LOADING)

    /** Shows the page of [id], kept copy first, then a fresh read. */
    fun open(id: String) = read(id, force = false)

    /** Reads the page of [id] again from the server. */
    fun refresh(id: String) = read(id, force = true)

    private fun read(id: String, force: Boolean) {
        val started = nowMs()
        val key = keyFor(id)
        io.execute {
            val kept = runCatching { cache.read(key) }.getOrNull()
            val value = kept?.let { runCatching { parse(it.body) }.getOrNull() }
            if (value != null) publish(id, value) else main.execute {
                if (states[id]?.value == null) states[id] = DetailState(DetailStatus.LOADING)
            }
            if (value != null && !force && nowMs() - kept.atMs < freshMs) return@execute
            net.execute {
                val answer = transport.okOrNotModified(requestFor(id, kept?.etag?.takeIf { value != null }))
                val fresh = answer?.takeIf { it.status == 200 }?.let { a -> runCatching { parse(a.body) }.getOrNull() }
                when {
                    fresh != null -> {
                        io.execute { cache.put(key, answer.etag, answer.body) }
                        publish(id, fresh)
                    }
                    answer?.status == 304 && kept != null -> io.execute { cache.put(key, kept.etag, kept.body) }
                    value == null -> main.execute { states[id] = DetailState(DetailStatus.FAILED) }
                }
                log(tag, "read kind=$kind status=${answer?.status ?: "none"} ms=${nowMs() - started}")
            }
        }
    }

    private fun publish(id: String, value: T) {
        val status = if (itemCount(value) == 0) DetailStatus.EMPTY else DetailStatus.READY
        main.execute { states[id] = DetailState(status, value) }
    }
}
