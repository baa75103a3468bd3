package com.talsatix.app.playback

import com.talsatix.app.library.LatestCache
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Auto up-next: what plays once the queue has run out is the followed shows' latest episodes
 * that are not finished and not taken yet, newest first. Shows whose new episodes are set to
 * [NewEpisodes.OFF] stay out; an item that left the tail was played and is [markPlayed]. [refresh]
 * calls arriving together are served by one pass.
 */
class AutoUpNextController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val dbExecutor: Executor,
    private val port: QueuePort,
    private val cacheAndPins: (AccountId) -> LatestCache,
    private val newRead: (String) -> NewEpisodes,
    private val online: () -> Boolean,
    private val log: (String) -> Unit,
    private val schedule: (Long, () -> Unit) -> Unit,
    private val markPlayed: (PlayableItem) -> Unit,
) {
    private val pending = AtomicBoolean(false)

    // The tail last handed to the port; dbExecutor only.
    private var lastTail: List<PlayableItem> = emptyList()

    fun refresh(reason: String) {
        if (!pending.compareAndSet(false, true)) return
        schedule(DEBOUNCE_MS) {
            pending.set(false)
            dbExecutor.execute { runCatching { fill(reason) }.onFailure { log("upnext failed ${it.javaClass.simpleName}") } }
        }
    }

    private fun fill(reason: String) {
        // Offline the tail is kept: a new one could not be streamed.
        if (!online()) return log("upnext kept reason=$reason offline")
        // Items that left the tail since the last pass were played: they are taken for good.
        val still = port.tailIds()
        lastTail.filter { it.id !in still }.forEach(markPlayed)
        val acct = account()
        val latest = cacheAndPins(acct)
        val open = latest.items.filter { it.id !in latest.pinned && newRead(it.ref?.parentId ?: "") != NewEpisodes.OFF }
        val done = store().completedEpisodes(acct, open.map { it.id })
        val tail = open.filter { it.id !in done }.take(TAIL_MAX)
        port.setLibraryTail(tail)
        lastTail = tail
        log("upnext reason=$reason tail=${tail.size}")
    }

    private companion object {
        const val DEBOUNCE_MS = 300L
        const val TAIL_MAX = 20
    }
}
