package com.talsatix.app.home

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoredScreen

/**
 * Server screens kept in the local store across restarts, as device settings under
 * `screen.<key>`: the time kept, the etag and the body, one per line.
 */
class StoreScreenCache(private val store: () -> LocalStore) : ScreenCache {
    override fun read(screen: String): StoredScreen? {
        val parts = store().setting(AccountId.DEVICE, PREFIX + screen)?.split('\n', limit = 3)?.takeIf { it.size == 3 } ?: return null
        return StoredScreen(parts[1].ifEmpty { null }, parts[2], parts[0].toLongOrNull() ?: 0L)
    }

    override fun put(screen: String, etag: String?, body: String) {
        val value = "${System.currentTimeMillis()}\n${etag.orEmpty().replace('\n', ' ')}\n$body"
        store().putSetting(AccountId.DEVICE, PREFIX + screen, value, false)
    }

    private companion object {
        const val PREFIX = "screen."
    }
}
