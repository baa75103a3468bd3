/*
 * Loads an episode's transcript from the cached episode page on the store executor, parses it,
 * optionally passes the record through recordFilter and then to onRecord. The result is published
 * on the main executor into a Compose state map keyed by episode, which state() reads. Reading a
 * key that has not been published yet returns LOADING.
 */
package com.talsatix.app.transcript

import androidx.compose.runtime.mutableStateMapOf
import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailState
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.show.episodeKey
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.show.parseEpisodePage
import java.util.concurrent.Executor

/**
 * An episode's transcript: the publisher's, from the episode page the Episode screen keeps, or,
 * through [recordFilter], the one made on this computer. Each record read goes to [onRecord].
 */
class TranscriptController(
    private val cache: ScreenCache,
    private val store: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
) {
    /**
     * Volatile because these hooks can be swapped from any thread while open() reads them on the
     * store executor.
     */
    @Volatile var onRecord: (EpisodeRecord) -> Unit = {}
    @Volatile var recordFilter: (EpisodeRecord) -> EpisodeRecord = { it }

    private val states = mutableStateMapOf<String, DetailState<EpisodeRecord>>()

    fun state(podcastSlug: String, episodeSlug: String): DetailState<EpisodeRecord> =
        states[episodeKey(podcastSlug, episodeSlug)] ?: DetailState(DetailStatus.LOADING)

    fun open(podcastSlug: String, episodeSlug: String) {
        val key = episodeKey(podcastSlug, episodeSlug)
        val started = nowMs()
        store.execute {
            val record = runCatching { cache.read(key) }.getOrNull()?.let { parseEpisodePage(it.body, CONTENT_ORIGIN) }
                ?.let { runCatching { recordFilter(it) }.getOrDefault(it) }
            record?.let { onRecord(it) }
            // No cached page or an unparsable one gives FAILED, a record without a transcript
            // gives EMPTY, and anything else gives READY.
            val status = when {
                record == null -> DetailStatus.FAILED
                record.transcript == null -> DetailStatus.EMPTY
                else -> DetailStatus.READY
            }
            log("OcTranscript", "open status=$status ms=${nowMs() - started}")
            // The map is only written here on the main executor, so Compose reads it on the thread
            // it was changed on.
            main.execute { states[key] = DetailState(status, record) }
        }
    }
}
