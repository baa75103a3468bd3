package com.talsatix.app.show

import androidx.compose.runtime.mutableStateMapOf
import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailState
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** The request of a page no slug can name; the server answers it with a 404. */
internal val NO_PAGE = SyncRequest("GET", "/v1/podcasts/-")

/**
 * Show pages by slug through the screen cache. A personal feed (a slug `feed:<url>`) is read by
 * [personal] on [net] instead, when there is one.
 */
class ShowController(
    cache: ScreenCache,
    transport: SyncTransport,
    io: Executor,
    private val net: Executor,
    private val main: Executor,
    nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val personal: ((String) -> ShowPage)?,
) {
    private val reader = DetailRead<ShowPage>(
        "OcShow", "SHOW", cache, transport, io, net, main, nowMs, log,
        keyFor = { "show:$it" },
        requestFor = { slug, etag -> (showPageRequest(slug) ?: NO_PAGE).copy(etag = etag) },
        parse = { parseShowPage(it, CONTENT_ORIGIN) },
        itemCount = { it.episodes.size + 1 },
    )
    private val personalPages = mutableStateMapOf<String, DetailState<ShowPage>>()

    fun open(slug: String) {
        val read = personal
        if (!slug.startsWith(FEED) || read == null) return reader.open(slug)
        net.execute {
            val page = runCatching { read(slug.removePrefix(FEED)) }.getOrNull()
            log("OcShow", "personal found=${page != null}")
            main.execute { personalPages[slug] = DetailState(if (page != null) DetailStatus.READY else DetailStatus.FAILED, page) }
        }
    }

    fun refresh(slug: String) = if (slug.startsWith(FEED)) open(slug) else reader.refresh(slug)

    fun state(slug: String): DetailState<ShowPage> =
        if (slug.startsWith(FEED) && personal != null) personalPages[slug] ?: DetailState(DetailStatus.LOADING) else reader.state(slug)

    companion object {
        /** The slug prefix of a personal feed's page. */
        const val FEED = "feed:"
    }
}
