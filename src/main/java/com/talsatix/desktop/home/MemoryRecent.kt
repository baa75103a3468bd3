package com.talsatix.desktop.home

import com.talsatix.app.search.RecentStore

/**
 * A process-lifetime, in-memory [RecentStore] for the desktop. Not persisted.
 */
internal class MemoryRecent : RecentStore {
    private val lock = Any()
    private var list: List<String> = emptyList()

    override fun load(): List<String> = synchronized(lock) { list }

    override fun save(list: List<String>) {
        // Copy the caller's list, so later changes to it don't alter what load returns.
        synchronized(lock) { this.list = list.toList() }
    }
}
