/*
 * Fetches and holds the now-playing details of one item at a time. parseNowDetails turns a JSON
 * body into chapters, dropping any without startMs and sorting by start. NowInfo.show starts a
 * read that runs in three hops: the cache is read on io, the network is read on net, and the state
 * is applied on main. Each result is checked against shownId, so an answer for an item no longer
 * shown is dropped. Live items keep re-reading every pollMs until hide() or another show() cancels
 * the timer.
 */
package com.talsatix.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.okOrNotModified
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.absUrl
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.long
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.str
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** What the server says about the item playing: its chapters. */
data class NowDetails(val chapters: List<EpisodeChapter>)

/** `{"chapters":[{startMs,title,image,url}]}`. */
fun parseNowDetails(body: String, origin: String): NowDetails? = jsonObjectOf(body)?.let { o ->
    NowDetails(
        o.objs("chapters").mapNotNull { c -> EpisodeChapter(c.long("startMs") ?: return@mapNotNull null, c.str("title").orEmpty(), absUrl(origin, c.str("image")), c.str("url")) }
            .sortedBy { it.startMs },
    )
}

/** The title the stream itself announces (ICY). */
class LiveTitle {
    var title: String? by mutableStateOf(null)
        private set

    fun localTitle(value: String?) {
        // Trims the value and stores null for a blank one, so "  " clears the title just like null
        // does.
        title = value?.trim()?.takeIf { it.isNotEmpty() }
    }
}

/**
 * The now-playing details of the item shown: read when it is shown, and again every
 * [pollMs] for a live station while it stays shown. Chapters a local file brings
 * ([localChapters]) come before the server's.
 */
class NowInfo private constructor(
    private val cache: ScreenCache,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val schedule: (Long, Runnable) -> () -> Unit,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val pollMs: Long,
) {
    var details: NowDetails? by mutableStateOf(null)
        private set
    var localChapters: List<EpisodeChapter>? by mutableStateOf(null)
    val live = LiveTitle()

    /**
     * Id of the item shown now, or null after hide(). Every asynchronous step compares against it
     * before it writes state or schedules the next read.
     */
    private var shownId: String? = null
    /**
     * Cancels the pending poll. It is set only for live items, after each read finishes.
     */
    private var cancelPoll: (() -> Unit)? = null

    /**
     * Local chapters replace the server's entirely rather than merging. A non-null empty local
     * list therefore hides the server chapters.
     */
    fun chapterList(): List<EpisodeChapter> = localChapters ?: details?.chapters.orEmpty()

    fun show(item: PlayableItem?) {
        if (item == null) return hide()
        // Showing the same id again does nothing, so recomposition does not refetch or restart the
        // poll.
        if (item.id == shownId) return
        // hide() runs before shownId changes, so the old poll is cancelled and its callbacks see a
        // different id.
        hide()
        shownId = item.id
        // Cleared so the previous item's chapters never show while this item loads.
        details = null
        read(item)
    }

    fun hide() {
        // details is left as it is; only show() clears it.
        shownId = null
        cancelPoll?.invoke()
        cancelPoll = null
    }

    private fun read(item: PlayableItem) {
        val key = "now:${item.id}"
        io.execute {
            // A failed cache read is treated like a miss.
            val kept = runCatching { cache.read(key) }.getOrNull()?.let { parseNowDetails(it.body, CONTENT_ORIGIN) }
            // A live item ignores its cached copy, because it is re-read on every poll.
            if (kept != null && !item.kind.isLive()) main.execute { if (shownId == item.id) details = kept }
            net.execute {
                // Only a 200 answer counts as fresh. Any other answer leaves fresh null, so
                // whatever details are already set stay in place.
                val answer = transport.okOrNotModified(getRequest("/v1/now?item=${enc(item.id)}"))?.takeIf { it.status == 200 }
                val fresh = answer?.let { parseNowDetails(it.body, CONTENT_ORIGIN) }
                // The cache write goes back to io so the net executor is not held by disk work.
                if (fresh != null) io.execute { cache.put(key, answer.etag, answer.body) }
                log("OcNowInfo", "read live=${item.kind.isLive()} found=${fresh != null}")
                main.execute {
                    // Dropped if the user moved on during the request.
                    if (shownId != item.id) return@execute
                    if (fresh != null) details = fresh
                    // Each finished read schedules exactly one next read, so polls chain at pollMs
                    // (30 000 ms by default) and stop once the id changes.
                    if (item.kind.isLive()) cancelPoll = schedule(pollMs, Runnable { if (shownId == item.id) read(item) })
                }
            }
        }
    }

    companion object {
        fun create(
            cache: ScreenCache,
            transport: SyncTransport,
            io: Executor,
            net: Executor,
            main: Executor,
            schedule: (Long, Runnable) -> () -> Unit,
            nowMs: () -> Long,
            log: (String, String) -> Unit,
            pollMs: Long = 30_000L,
        ): NowInfo = NowInfo(cache, transport, io, net, main, schedule, nowMs, log, pollMs)
    }
}
