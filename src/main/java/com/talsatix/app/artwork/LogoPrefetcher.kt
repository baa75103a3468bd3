package com.talsatix.app.artwork

/** What one prefetch run did. */
data class PrefetchSummary(val fetched: Int, val skipped: Int, val failed: Int, val bytes: Long)

/**
 * Fetches station logos ahead of need, most wanted first, at most [maxCount] logos and [maxBytes]
 * a run and one run per [everyMs] (the last run is kept through [lastRun]/[recordRun]). Logos
 * already kept are skipped.
 */
class LogoPrefetcher(
    private val isFresh: (String) -> Boolean,
    private val fetch: (String) -> Long,
    private val now: () -> Long,
    private val lastRun: () -> Long?,
    private val recordRun: (Long) -> Unit,
    private val maxCount: Int,
    private val maxBytes: Long,
    private val everyMs: Long = 24 * 3_600_000L,
) {
    fun run(sources: List<String>): PrefetchSummary {
        val urls = sources.filter { it.startsWith("http") }.distinct().take(maxCount)
        val last = lastRun()
        if (last != null && now() - last in 0 until everyMs) return PrefetchSummary(0, urls.size, 0, 0)
        var fetched = 0
        var skipped = 0
        var failed = 0
        var bytes = 0L
        for (url in urls) {
            when {
                bytes >= maxBytes -> skipped++
                isFresh(url) -> skipped++
                else -> fetch(url).let { if (it < 0) failed++ else { fetched++; bytes += it } }
            }
        }
        recordRun(now())
        return PrefetchSummary(fetched, skipped, failed, bytes)
    }
}
