package com.talsatix.app.playback

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere

/** The player's queue as the podcast rules see it. */
interface QueuePort {
    /** Adds [items] at [where] and tells how many went in. */
    fun offer(items: List<PlayableItem>, where: QueueWhere, done: (QueueOffer) -> Unit)
    /** The items that play on once the queue has run out. */
    fun setLibraryTail(items: List<PlayableItem>)
    /** The ids now queued or in the tail. */
    fun tailIds(): Set<String>
    fun storedWritten()
    fun adoptRemote(items: List<PlayableItem>)
}
