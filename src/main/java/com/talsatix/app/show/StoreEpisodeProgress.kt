/*
 * Reads and writes episode positions in the local store, under whatever account the supplier gives
 * at each call.
 */
package com.talsatix.app.show

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind

/** [EpisodeProgress] kept in the local store for the current [account]. */
class StoreEpisodeProgress(private val store: LocalStore, private val account: () -> AccountId) : EpisodeProgress {
    override fun read(episodeIds: List<String>): Map<String, PositionInput> {
        val acct = account()
        // Ids with no stored position, or one without input, are left out, so the map can hold
        // fewer entries than the list; repeated ids give one entry.
        return episodeIds.mapNotNull { id -> store.positionOf(acct, RecordKind.EPISODE, id)?.input?.let { id to it } }.toMap()
    }

    override fun mark(input: PositionInput) {
        store.putPosition(account(), input)
    }
}
