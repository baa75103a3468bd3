package com.talsatix.shared.sources

import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.db.Source_feed
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Followed feeds read on this machine, and the server's source policy.
 *
 * The account's personal feeds (`source_feed` rows) are fetched over [sourceTransport] when due
 * and kept as show pages; [pageFetch] answers a personal show's page from them, any other show
 * through the server. The policy comes from [signalTransport] (`GET /v1/sources/policy`).
 */
class FollowedSource(
    private val wiring: () -> LocalStore,
    private val account: () -> AccountId,
    private val signalTransport: SyncTransport,
    private val sourceTransport: HttpSourceTransport,
    private val nowMs: () -> Long,
    private val isDown: () -> Boolean,
    private val log: (String) -> Unit,
) {
    @Volatile
    private var policy: Policy? = null

    /** feed address → its last page and ETag. */
    private val pages = ConcurrentHashMap<String, Pair<ShowPage, String?>>()

    /** personal podcast id → feed address, as of the last refresh. */
    private val feedOf = ConcurrentHashMap<String, String>()

    fun cachedPolicy(): Policy? = policy

    /** The policy, fetched again once older than six hours; the old one while none can be had. */
    fun currentPolicy(): Policy? =
        policy?.takeIf { nowMs() - it.fetchedAtMs < POLICY_MAX_AGE_MS } ?: refreshPolicy() ?: policy

    fun refreshPolicy(): Policy? {
        if (isDown()) return null
        val answer = runCatching { signalTransport.exchange(SyncRequest("GET", "/v1/sources/policy")) }.getOrNull()
        val fresh = (answer as? SyncAnswer.Http)?.takeIf { it.status == 200 }?.let { Policy.parse(it.body, nowMs()) }
        if (fresh != null) policy = fresh else log("policy unavailable")
        return fresh
    }

    /** The station catalogue may be downloaded; on until the policy says otherwise. */
    fun catalogEnabled(): Boolean = cachedPolicy()?.enabled(Source.CATALOG) ?: true

    /** Reads the account's feeds that are due, within [budget]. */
    fun refresh(budget: RefreshBudget) {
        val store = wiring()
        val feeds = store.sourceFeeds(account())
        feedOf.clear()
        feeds.forEach { feedOf[it.podcast_id] = it.feed_url }
        if (currentPolicy()?.enabled(Source.FEEDS) == false || isDown()) return
        var read = 0
        for (feed in feeds) {
            if (read >= budget.maxFeeds || nowMs() > budget.untilMs) break
            if (feed.next_due_at_ms > budget.nowMs) continue
            read++
            val ok = read(feed.feed_url, feed.podcast_id) != null
            store.putSourceFeed(feed.copy(next_due_at_ms = nowMs() + if (ok) FEED_EVERY_MS else FEED_RETRY_MS))
        }
        if (read > 0) log("feeds read=$read of ${feeds.size}")
    }

    /** Personal feeds first (read here), then the server's shows, each group in the given order. */
    fun order(targets: List<Pair<String, String>>): List<Pair<String, String>> =
        targets.sortedBy { if (feedOf.containsKey(it.first)) 0 else 1 }

    /** [fetch] with personal shows answered from their feeds. */
    fun pageFetch(fetch: (String) -> ShowFetch): (String) -> ShowFetch = { slug ->
        val feed = feedOf[slug]
        if (feed == null) fetch(slug)
        else (pages[feed]?.first ?: read(feed, slug))?.let { ShowFetch.Page(it) } ?: ShowFetch.Unreachable
    }

    /** The page of a personal feed, read now when it is not known yet. */
    fun personalPage(feedUrl: String): ShowPage =
        pages[feedUrl]?.first ?: read(feedUrl, personalFeedId(feedUrl)) ?: throw IOException("feed unreadable")

    /** Adds a personal feed for the account, due at once. */
    fun add(account: AccountId, feedUrl: String): String {
        val id = personalFeedId(feedUrl)
        wiring().putSourceFeed(Source_feed(account.value, feedUrl, id, 0L))
        feedOf[id] = feedUrl
        return id
    }

    private fun read(feedUrl: String, podcastId: String): ShowPage? {
        val known = pages[feedUrl]
        val r = sourceTransport.get(feedUrl, known?.second) ?: return null
        if (r.status == 304 && known != null) return known.first
        val page = if (r.status == 200) parseFeed(r.body, podcastId) else null
        if (page == null) {
            log("feed failed status=${r.status}")
            return null
        }
        pages[feedUrl] = page to r.etag
        return page
    }

    private companion object {
        const val POLICY_MAX_AGE_MS = 6 * 3_600_000L
        const val FEED_EVERY_MS = 30 * 60_000L
        const val FEED_RETRY_MS = 5 * 60_000L
    }
}
