package com.talsatix.desktop.home

import com.talsatix.app.home.HomeSettings
import com.talsatix.shared.store.StoredPosition

/**
 * A process-lifetime, in-memory [HomeSettings] for the desktop. Values are not
 * persisted; book positions are never stored.
 */
internal class MemoryHomeSettings : HomeSettings {
    /**
     * One lock guards the plain HashMap, so get and put from different threads never see it
     * mid-update.
     */
    private val lock = Any()
    private val values = HashMap<String, String>()

    /**
     * A missing key reads as null. A later put replaces the earlier value.
     */
    override fun get(key: String): String? = synchronized(lock) { values[key] }

    override fun put(
        key: String,
        value: String,
    ) {
        synchronized(lock) { values[key] = value }
    }

    /** No book positions are kept, so this is always null. */
    override fun bookPosition(bookId: String): StoredPosition? = null
}
