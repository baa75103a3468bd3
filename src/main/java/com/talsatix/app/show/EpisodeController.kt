package com.talsatix.app.show

import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailState
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.show.episodePageRequest
import com.talsatix.shared.show.parseEpisodePage
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** The cache key of an episode page; the transcript screen reads the same copy. */
fun episodeKey(podcastSlug: String, episodeSlug: String): String = "episode:$podcastSlug/$episodeSlug"

/**
 * Episode pages through the screen cache. Each record read passes [recordFilter] (which may add
 * this computer's own transcript) and is handed to [onRecord] (the local search index).
 */
class EpisodeController(
    cache: ScreenCache,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    nowMs: () -> Long,
    log: (String, String) -> Unit,
) {
    @Volatile var onRecord: (EpisodeRecord) -> Unit = {}
    @Volatile var recordFilter: (EpisodeRecord) -> EpisodeRecord = { it }

    private val reader = DetailRead<EpisodeRecord>(
        "OcEpisode", "EPISODE", cache, transport, io, net, main, nowMs, log,
        keyFor = { it.split('/', limit = 2).let { (p, e) -> episodeKey(p, e) } },
        requestFor = { id, etag -> id.split('/', limit = 2).let { (p, e) -> (episodePageRequest(p, e) ?: NO_PAGE).copy(etag = etag) } },
        parse = { body -> parseEpisodePage(body, CONTENT_ORIGIN)?.let { recordFilter(it) }?.also { onRecord(it) } },
        itemCount = { 1 },
    )

    fun open(podcastSlug: String, episodeSlug: String) = reader.open("$podcastSlug/$episodeSlug")

    fun refresh(podcastSlug: String, episodeSlug: String) = reader.refresh("$podcastSlug/$episodeSlug")

    fun state(podcastSlug: String, episodeSlug: String): DetailState<EpisodeRecord> = reader.state("$podcastSlug/$episodeSlug")
}
