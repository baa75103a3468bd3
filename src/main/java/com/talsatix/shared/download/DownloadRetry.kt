package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.RefreshResult

/**
 * The one-shot re-resolve of a stale enclosure. The first failure of an item asks [refresh]
 * for a fresh copy: one with a new address goes to [onRefreshed], one with the same address to
 * [onRemoved]; no copy leaves the item failed. Later failures do nothing until [rearm].
 * Called on one thread (the download control thread).
 */
class DownloadRetry(
    private val refresh: (PlayableItem, (RefreshResult, PlayableItem?) -> Unit) -> Unit,
    private val onRefreshed: (PlayableItem) -> Unit,
    private val onRemoved: (PlayableItem) -> Unit,
    private val log: (String) -> Unit,
) {
    private val spent = HashSet<String>()

    fun rearm(itemId: String) {
        spent.remove(itemId)
    }

    fun onFailed(item: PlayableItem) {
        if (!spent.add(item.id)) return
        refresh(item) { result, fresh ->
            when {
                fresh == null -> log("refresh ${result.name}")
                fresh.source != item.source -> onRefreshed(fresh)
                else -> onRemoved(fresh)
            }
        }
    }
}
