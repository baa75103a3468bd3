package com.talsatix.desktop.download

import com.talsatix.app.playback.QueueOffer
import com.talsatix.app.playback.QueuePort
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueTarget
import com.talsatix.shared.player.QueueWhere
import java.util.concurrent.Executor

/**
 * Desktop [QueuePort]: thin wrappers over `DesktopPlayback`; offers run on the
 * main `Executor`. The stored-commit hook is a no-op.
 */
internal class DesktopQueuePort(
    private val playback: com.talsatix.desktop.player.DesktopPlayback,
    private val main: Executor,
) : QueuePort {
    override fun offer(items: List<PlayableItem>, where: QueueWhere, done: (QueueOffer) -> Unit) =
        main.execute {
            step(items, 0, where, 0, done)
        }

    // Enqueue one at a time, stopping at the first FULL result — a batch that
    // straddles the cap lands its first items.
    private fun step(items: List<PlayableItem>, i: Int, where: QueueWhere, added: Int, done: (QueueOffer) -> Unit) {
        // Reached only after every item was tried without a FULL result.
        if (i >= items.size) return done(QueueOffer(QueueTarget.PLAYLIST, added, atCap = false))
        // Each item is enqueued only after the previous callback fires. Only OK results count;
        // other non-FULL results skip the item. E.g. OK, then another result, then FULL gives
        // added = 1.
        playback.enqueue(items[i], where) { r ->
            if (r == EnqueueResult.FULL) done(QueueOffer(QueueTarget.PLAYLIST, added, atCap = true))
            else step(items, i + 1, where, added + if (r == EnqueueResult.OK) 1 else 0, done)
        }
    }

    override fun setLibraryTail(items: List<PlayableItem>) = playback.setLibraryTail(items)
    override fun tailIds(): Set<String> = playback.tailIds()

    /**
     * Committing stored state needs no action on desktop.
     */
    override fun storedWritten() = Unit
    override fun adoptRemote(items: List<PlayableItem>) = playback.adoptRemote(items)
}
