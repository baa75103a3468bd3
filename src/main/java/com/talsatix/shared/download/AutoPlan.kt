package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore

/** The episode counts per show the auto-downloader offers. */
val AUTO_COUNTS: List<Int> = listOf(1, 3, 5, 10)

/** The size assumed for an episode whose size is not known yet. */
const val AUTO_EPISODE_BYTES = 80L * 1024 * 1024

/** Free space the auto-downloader never uses. */
const val AUTO_RESERVE_BYTES = 200L * 1024 * 1024

/**
 * The episodes to fetch: of each show's newest [count], those not [present] as a download,
 * not [seen] by an earlier pick and not [completed].
 */
fun candidates(
    shows: List<AutoShow>,
    count: Int,
    present: Set<String>,
    seen: Set<String>,
    completed: Set<String>,
): List<PlayableItem> = shows.flatMap { s ->
    s.episodes.take(count).filter { it.id !in present && it.id !in seen && it.id !in completed }
}

/** The account's auto downloads, oldest first, and what is playing now. */
class AutoSnapshot(val rows: List<DownloadRow>, val playingId: String?)

fun autoSnapshot(store: LocalStore, account: AccountId, playingId: String?): AutoSnapshot =
    AutoSnapshot(store.downloads(account).filter { it.origin == DownloadOrigin.AUTO }, playingId)

/** What the auto-downloader does: remove [evict] (item ids), then add [enqueue]. */
class AutoPlan(val evict: List<String>, val enqueue: List<PlayableItem>)

/**
 * Fits [picks] into [budgetBytes] of auto downloads and the [freeBytes] on disk less
 * [AUTO_RESERVE_BYTES], making room by evicting the oldest finished auto downloads (never the
 * one playing). Picks that still don't fit are left for a later pass.
 */
fun planAuto(picks: List<PlayableItem>, snapshot: AutoSnapshot, budgetBytes: Long, freeBytes: Long): AutoPlan {
    fun sizeOf(r: DownloadRow) = r.bytesTotal ?: r.bytesDone
    var used = snapshot.rows.sumOf(::sizeOf)
    var free = freeBytes - AUTO_RESERVE_BYTES
    val evictable = ArrayDeque(
        snapshot.rows.filter { it.state == DownloadState.DONE && it.item.id != snapshot.playingId }.sortedBy { it.addedAtMs },
    )
    val evict = ArrayList<String>()
    val enqueue = ArrayList<PlayableItem>()
    for (pick in picks) {
        val need = pick.durationMs?.let { maxOf(it / 1000 * 16_000, 1L) } ?: AUTO_EPISODE_BYTES
        if (used - evictable.sumOf(::sizeOf) + need > budgetBytes || free + evictable.sumOf(::sizeOf) < need) break
        while ((used + need > budgetBytes || free < need) && evictable.isNotEmpty()) {
            val gone = evictable.removeFirst()
            evict += gone.item.id
            used -= sizeOf(gone)
            free += sizeOf(gone)
        }
        if (used + need > budgetBytes || free < need) break
        enqueue += pick
        used += need
        free -= need
    }
    return AutoPlan(evict, enqueue)
}
