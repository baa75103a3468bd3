package com.talsatix.shared.store

import com.talsatix.shared.player.PlayableItem

/** The [LocalStore] as the player's store, read from [store] on every call, so it may open later. */
class LazyPlaybackStore(private val store: () -> LocalStore) : PlaybackStore {
    override fun positionOf(account: AccountId, kind: RecordKind, id: String) = store().positionOf(account, kind, id)

    override fun putPosition(account: AccountId, input: PositionInput) = store().putPosition(account, input)

    override fun setting(account: AccountId, key: String) = store().setting(account, key)

    override fun putSetting(account: AccountId, key: String, value: String, sync: Boolean) =
        store().putSetting(account, key, value, sync)

    override fun putQueue(account: AccountId, items: List<PlayableItem>) = store().putQueue(account, items)

    override fun queueOf(account: AccountId) = store().queueOf(account)
}
