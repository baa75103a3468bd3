package com.talsatix.app.taste

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.WriteResult

/** Tastes and Surf memory in the local store, as settings of this computer. */
class StoreTasteSettings(private val store: () -> LocalStore) : TasteSettings {
    override fun get(key: String): String? = store().setting(AccountId.DEVICE, key)

    override fun put(key: String, value: String): Boolean =
        store().putSetting(AccountId.DEVICE, key, value, false) == WriteResult.COMMITTED
}
