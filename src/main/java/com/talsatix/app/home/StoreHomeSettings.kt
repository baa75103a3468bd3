package com.talsatix.app.home

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition

/**
 * Home settings in the local store: per library account, except the `nearby.*` keys, which
 * belong to this computer (its location) and are kept for the device.
 */
class StoreHomeSettings(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
) : HomeSettings {
    private fun owner(key: String) = if (key.startsWith("nearby.")) AccountId.DEVICE else account()

    override fun get(key: String): String? = store().setting(owner(key), key)

    override fun put(key: String, value: String) {
        store().putSetting(owner(key), key, value, false)
    }

    override fun bookPosition(bookId: String): StoredPosition? = store().positionOf(account(), RecordKind.EPISODE, bookId)
}
