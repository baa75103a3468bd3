package com.talsatix.desktop.store

import com.talsatix.app.home.HomeSettings
import com.talsatix.shared.store.StoredPosition
import java.util.concurrent.Executor

/**
 * A [HomeSettings] that caches each key after its first read and writes changes through to
 * [inner] on the [io] executor, so callers never block on a write.
 */
class PersistedHomeSettings(
    private val inner: HomeSettings,
    private val io: Executor
) : HomeSettings {

    private val lock = Any()
    private val cache = HashMap<String, String?>()

    override fun get(key: String): String? {
        synchronized(lock) { if (cache.containsKey(key)) return cache[key] }
        // Read outside the lock so a slow read does not block other keys.
        val value = inner.get(key)
        return synchronized(lock) {
            // A value cached during the read wins, and null results are cached too.
            if (cache.containsKey(key)) cache[key] else value.also { cache[key] = it }
        }
    }

    override fun put(key: String, value: String) {
        synchronized(lock) { cache[key] = value }
        // Cache is updated first, so get sees the value before inner does.
        io.execute { inner.put(key, value) }
    }

    // Positions are not cached; delegate directly.
    override fun bookPosition(bookId: String): StoredPosition? = inner.bookPosition(bookId)
}
