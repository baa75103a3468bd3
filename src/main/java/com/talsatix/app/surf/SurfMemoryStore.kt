package com.talsatix.app.surf

import com.talsatix.app.taste.TasteSettings
import java.util.concurrent.Executor

/**
 * What Surf has already shown, so it is not offered again for [keepMs]: ids with the moment they
 * were shown, kept in [settings] under `surf.seen` (the newest [MAX]).
 */
class SurfMemoryStore(
    private val settings: TasteSettings,
    private val store: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val keepMs: Long = 7 * 24 * 3_600_000L,
) {
    private val seen = LinkedHashMap<String, Long>()

    fun load() = store.execute {
        val text = settings.get(KEY).orEmpty()
        synchronized(seen) {
            text.split(',').forEach { p ->
                val at = p.substringAfterLast('@').toLongOrNull() ?: return@forEach
                seen[p.substringBeforeLast('@')] = at
            }
        }
    }

    /** Whether [id] was shown within [keepMs]. */
    fun seen(id: String): Boolean = synchronized(seen) { seen[id]?.let { nowMs() - it < keepMs } ?: false }

    /** Remembers that [id] was shown now. */
    fun remember(id: String) {
        val text = synchronized(seen) {
            seen.remove(id)
            seen[id] = nowMs()
            while (seen.size > MAX) seen.remove(seen.keys.first())
            seen.entries.joinToString(",") { "${it.key}@${it.value}" }
        }
        store.execute { if (!settings.put(KEY, text)) log("OcSurf", "memory write failed") }
    }

    private companion object {
        const val KEY = "surf.seen"
        const val MAX = 200
    }
}
