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
 * [NewEpisodes.OFF] stay out. [refresh] calls arriving together are served by one pass.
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

    fun refresh(reason: String) {
        if (!pending.compareAndSet(false, true)) return
        schedule(DEBOUNCE_MS) {
            pending.set(false)
            dbExecutor.execute { runCatching { fill(reason) }.onFailure { log("upnext failed ${it.javaClass.simpleName}") } }
        }
    }

    /** An item of the tail started: it is taken, and the tail moves on. */
    fun played(item: PlayableItem) {
        markPlayed(item)
        refresh("played")
    }

    private fun fill(reason: String) {
        // Offline the tail is kept: a new one could not be streamed.
        if (!online()) return log("upnext kept reason=$reason offline")
        val acct = account()
        val latest = cacheAndPins(acct)
        val open = latest.items.filter { it.id !in latest.pinned && newRead(it.ref?.parentId ?: "") != NewEpisodes.OFF }
        val done = store().completedEpisodes(acct, open.map { it.id })
        val tail = open.filter { it.id !in done }.take(TAIL_MAX)
        port.setLibraryTail(tail)
        log("upnext reason=$reason tail=${tail.size}")
    }

    private companion object {
        const val DEBOUNCE_MS = 300L
        const val TAIL_MAX = 20
    }
}
