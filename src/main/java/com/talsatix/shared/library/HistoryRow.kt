package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.RecordKind

/** One entry of the listening history: the record played, and the item as it was [play]ed. */
data class HistoryRow(
    val kind: RecordKind,
    val id: String,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val item: PlayableItem?,
    val play: PlayableItem?,
    val playedAtMs: Long,
)
