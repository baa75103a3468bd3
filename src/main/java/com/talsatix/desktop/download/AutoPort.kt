/*
 * Contract for an auto-downloader: add with a refusal callback, remove by ids, free bytes,
 * playing.
 */
package com.talsatix.desktop.download

import com.talsatix.shared.player.PlayableItem

interface AutoPort {
    fun add(item: PlayableItem, refused: () -> Unit)

    fun remove(itemIds: List<String>)

    fun freeBytes(): Long

    fun playing(): String?
}
