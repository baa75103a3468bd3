package com.talsatix.desktop.home

import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.store.StoredScreen

/**
 * A process-lifetime, in-memory [ScreenCache] for the desktop, bounded to
 * [maxRows] entries with least-recently-used eviction. It does not survive a
 * relaunch.
 */
internal class MemoryScreenCache(
    private val nowMs: () -> Long,
    private val maxRows: Int = 64,
) : ScreenCache {
    private val lock = Any()

    // LRU: an access-ordered LinkedHashMap evicting the eldest past [maxRows].
    private val rows =
        object : LinkedHashMap<String, StoredScreen>(16, 0.75f, true) {
            // Runs after each insert. With maxRows 64, adding a 65th screen evicts the one least
            // recently read or put.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, StoredScreen>?): Boolean =
                size > maxRows
        }

    /**
     * Under access order a read reorders the map, so reads need the lock too.
     */
    override fun read(screen: String): StoredScreen? = synchronized(lock) { rows[screen] }

    override fun put(
        screen: String,
        etag: String?,
        body: String,
    ) {
        // The row is stamped with nowMs at store time. Putting an existing screen replaces its
        // row.
        synchronized(lock) { rows[screen] = StoredScreen(etag, body, nowMs()) }
    }

    /** How many rows are held (bounded by [maxRows]). */
    fun size(): Int = synchronized(lock) { rows.size }
}
