package com.talsatix.shared.player.songart

/**
 * Song covers found by title, kept for a day; titles with no cover are kept for [MISS_MS], so
 * they are asked again later. Holds at most [MAX] titles, dropping the oldest.
 */
class SongArtCache(private val clock: () -> Long) {
    private class Entry(val url: String?, val atMs: Long)

    private val entries = object : LinkedHashMap<String, Entry>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > MAX
    }

    /** Null when the title is not known; a known title gives its cover, or null inside when it has none. */
    @Synchronized
    fun get(title: String): Result<String?>? {
        val e = entries[key(title)] ?: return null
        val age = clock() - e.atMs
        if (age > (if (e.url == null) MISS_MS else HIT_MS)) {
            entries.remove(key(title))
            return null
        }
        return Result.success(e.url)
    }

    @Synchronized
    fun put(title: String, url: String?) {
        entries[key(title)] = Entry(url, clock())
    }

    private fun key(title: String) = title.trim().lowercase()

    private companion object {
        const val MAX = 500
        const val HIT_MS = 24 * 60 * 60_000L
        const val MISS_MS = 10 * 60_000L
    }
}
