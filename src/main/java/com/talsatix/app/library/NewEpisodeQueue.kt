package com.talsatix.app.library

import com.talsatix.app.playback.QueuePort
import com.talsatix.shared.library.decodeSeen
import com.talsatix.shared.library.encodeSeen
import com.talsatix.shared.library.mergeSeen
import com.talsatix.shared.library.newForQueue
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.Executor

/**
 * Puts a followed show's new episodes in the queue, next or last as the show's setting
 * ([newRead]) says. What counts as new starts when the show is followed or its setting is turned
 * on: the episodes Latest already has for it ([latestCached]) are the baseline.
 */
class NewEpisodeQueue(
    private val store: () -> LocalStore,
    private val dbExecutor: Executor,
    private val port: QueuePort,
    private val newRead: (String) -> NewEpisodes,
    private val latestCached: (AccountId, String) -> Set<String>,
    private val log: (String) -> Unit,
) {
    fun onFollow(account: AccountId, podcastId: String, on: Boolean) {
        store().putSetting(account, seenKey(podcastId), if (on) encodeSeen(latestCached(account, podcastId).toList()) else "", false)
    }

    fun onSetting(account: AccountId, showId: String, old: NewEpisodes, now: NewEpisodes) {
        if (old == NewEpisodes.OFF && now != NewEpisodes.OFF) onFollow(account, showId, true)
    }

    /** A poll's episodes by show; runs on the poll's store thread. */
    fun onShowPages(account: AccountId, pages: Map<String, List<PlayableItem>>) {
        val s = store()
        for ((showId, episodes) in pages) {
            val where = when (newRead(showId)) {
                NewEpisodes.OFF -> continue
                NewEpisodes.NEXT -> QueueWhere.NEXT
                NewEpisodes.LAST -> QueueWhere.LAST
            }
            if (episodes.isEmpty()) continue
            val seen = decodeSeen(s.setting(account, seenKey(showId)))
            val completed = s.completedEpisodes(account, episodes.map { it.id })
            val fresh = newForQueue(showId, episodes, seen?.toSet(), port.tailIds(), completed, emptySet(), QUEUE_MAX)
            s.putSetting(account, seenKey(showId), encodeSeen(mergeSeen(seen.orEmpty(), episodes.map { it.id })), false)
            if (fresh.isEmpty()) continue
            port.offer(fresh, where) { offer ->
                log("new episodes show=$showId added=${offer.added} atCap=${offer.atCap}")
            }
        }
    }

    private fun seenKey(podcastId: String) = "queue.seen.$podcastId"

    private companion object {
        const val QUEUE_MAX = 5
    }
}
