package com.talsatix.desktop.home

import com.talsatix.app.taste.TasteSettings
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-lifetime [TasteSettings] for the desktop, backed by a ConcurrentHashMap.
 * Not persisted across restarts.
 */
internal class MemoryTasteSettings : TasteSettings {
    /**
     * Concurrent map, so get and put need no extra lock. For the same key, the last put wins.
     */
    private val map = ConcurrentHashMap<String, String>()

    override fun get(key: String): String? = map[key]

    // Always `true` — the in-memory store has no disk to fail on.
    override fun put(key: String, value: String): Boolean {
        map[key] = value
        return true
    }
}
