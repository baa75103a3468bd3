/*
 * Keeps player positions, settings and queues in concurrent maps for the life of the process; each
 * write takes effect at once and reports COMMITTED.
 */
package com.talsatix.shared.store

import com.talsatix.shared.player.PlayableItem
import java.util.concurrent.ConcurrentHashMap

/** A player store that lives as long as the process: for runs that keep nothing. */
class InMemoryPlaybackStore(private val clock: () -> Long = System::currentTimeMillis) : PlaybackStore {
    /**
     * Positions are kept apart per account, record kind and id.
     */
    private val positions = ConcurrentHashMap<Triple<AccountId, RecordKind, String>, StoredPosition>()
    private val settings = ConcurrentHashMap<Pair<AccountId, String>, String>()
    private val queues = ConcurrentHashMap<AccountId, List<PlayableItem>>()

    override fun positionOf(account: AccountId, kind: RecordKind, id: String) = positions[Triple(account, kind, id)]

    override fun putPosition(account: AccountId, input: PositionInput): WriteResult {
        // The stored time comes from clock, not from the input.
        positions[Triple(account, input.kind, input.id)] = StoredPosition(input, clock())
        return WriteResult.COMMITTED
    }

    override fun setting(account: AccountId, key: String) = settings[account to key]

    /**
     * sync is ignored: nothing is queued or sent anywhere.
     */
    override fun putSetting(account: AccountId, key: String, value: String, sync: Boolean): WriteResult {
        settings[account to key] = value
        return WriteResult.COMMITTED
    }

    override fun putQueue(account: AccountId, items: List<PlayableItem>): WriteResult {
        // toList makes a new list, so later changes to the caller's list do not show here.
        queues[account] = items.toList()
        return WriteResult.COMMITTED
    }

    override fun queueOf(account: AccountId) = queues[account].orEmpty()
}
