package com.talsatix.shared.store

import com.talsatix.shared.player.PlayableItem

/** What the player keeps per account: positions, its settings and its queue. Calls block. */
interface PlaybackStore {
    fun positionOf(account: AccountId, kind: RecordKind, id: String): StoredPosition?

    fun putPosition(account: AccountId, input: PositionInput): WriteResult

    fun setting(account: AccountId, key: String): String?

    fun putSetting(account: AccountId, key: String, value: String, sync: Boolean): WriteResult

    /** Keeps the play queue for the next start. */
    fun putQueue(account: AccountId, items: List<PlayableItem>): WriteResult

    fun queueOf(account: AccountId): List<PlayableItem>
}
