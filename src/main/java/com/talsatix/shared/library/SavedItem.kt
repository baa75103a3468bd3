package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem

/** What a saved entry is: a saved episode, or a bookmark at a position. */
enum class SavedKind { SAVED, BOOKMARK }

/** A saved episode or a bookmark ([positionMs], [note]) of [item]. */
data class SavedItem(
    val kind: SavedKind,
    val id: String,
    val item: PlayableItem,
    val note: String?,
    val positionMs: Long?,
    val addedAtMs: Long,
)
