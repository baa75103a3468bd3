package com.talsatix.app.taste

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executor

/**
 * The listener's tastes: tags (genres, waves) weighted by how often they were chosen, most liked
 * first. Kept in [settings] under `taste.tags` as `tag=count` pairs; reads and writes run on [store].
 */
class TasteRepository(
    private val settings: TasteSettings,
    private val store: Executor,
    private val log: (String, String) -> Unit,
) {
    private val lock = Any()
    private val counts = LinkedHashMap<String, Int>()

    /** The tags, most liked first. */
    var tags: List<String> by mutableStateOf(emptyList())
        private set

    fun load() = store.execute {
        val text = settings.get(KEY).orEmpty()
        synchronized(lock) {
            text.split(',').mapNotNull { p -> p.split('=').takeIf { it.size == 2 } }
                .forEach { (t, n) -> n.toIntOrNull()?.let { counts[t] = it } }
        }
        publish()
    }

    /** Counts one more choice of [tag]. */
    fun like(tag: String) {
        val t = tag.trim().lowercase().replace(Regex("[,=]"), "").takeIf { it.isNotEmpty() } ?: return
        val text = synchronized(lock) {
            counts[t] = (counts[t] ?: 0) + 1
            counts.entries.sortedByDescending { it.value }.take(MAX).joinToString(",") { "${it.key}=${it.value}" }
        }
        publish()
        store.execute { if (!settings.put(KEY, text)) log("OcTaste", "write failed") }
    }

    /** The [n] most liked tags. */
    fun top(n: Int): List<String> = synchronized(lock) { counts.entries.sortedByDescending { it.value }.take(n).map { it.key } }

    private fun publish() {
        tags = top(MAX)
    }

    private companion object {
        const val KEY = "taste.tags"
        const val MAX = 50
    }
}
