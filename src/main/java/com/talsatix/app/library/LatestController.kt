package com.talsatix.app.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.download.AutoResult
import com.talsatix.shared.download.PageReadOutcome
import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * Latest Episodes: the followed shows' newest episodes, kept per account in memory. The pages
 * come from the podcast poll ([ingest], on [io]); [refresh] asks the poll for a read through the
 * reader set with [setReader]. With [personalFeeds] and a [followed] source, [personal] imports
 * OPML subscriptions.
 */
class LatestController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    net: Executor,
    showFetch: (String) -> ShowFetch,
    private val isDown: () -> Boolean,
    private val log: (String) -> Unit,
    private val nowMs: () -> Long,
    followed: FollowedSource?,
    personalFeeds: Boolean,
) {
    var ui by mutableStateOf(LatestUi())
        private set

    val personal: PersonalFeedsController? = if (personalFeeds && followed != null) {
        PersonalFeedsController(store, account, io, main, net, showFetch, followed, log) { refresh() }
    } else {
        null
    }

    @Volatile
    private var reader: () -> Unit = {}

    /** account → show id → its latest episodes, newest first. */
    private val cache = ConcurrentHashMap<AccountId, Map<String, List<LatestEpisode>>>()

    /** account → episode ids auto up-next already took. */
    private val pinned = ConcurrentHashMap<AccountId, MutableSet<String>>()

    fun setReader(read: () -> Unit) {
        reader = read
    }

    /** Reads the followed shows again. */
    fun refresh() {
        if (isDown()) {
            main.execute { ui = ui.copy(loading = false, offline = true) }
            return
        }
        main.execute { ui = ui.copy(loading = true) }
        reader()
    }

    /** The account changed (or its follows did): show what is kept for it, then read. */
    fun reload() = io.execute {
        val acct = account()
        val ids = store().libraryRows(acct, LibraryList.SUBSCRIPTION).map { it.id }.toSet()
        cache[acct]?.let { cache[acct] = it.filterKeys { id -> id in ids } }
        publish(acct, offline = false)
        refresh()
    }

    /** A poll's pages, for the shows followed now. Runs on [io]. */
    fun ingest(outcome: PageReadOutcome, followedIds: Set<String>, nowMs: Long) {
        val acct = account()
        val kept = cache[acct].orEmpty().filterKeys { it in followedIds }
        val fresh = outcome.pages.filter { it.podcastId in followedIds }.associate { r ->
            val podcast = r.page.show.podcast
            r.podcastId to r.page.episodes.filter { episodePlayable(podcast, it, nowMs) != null }.take(PER_SHOW)
                .map { LatestEpisode(podcast, it, podcast.title) }
        }
        cache[acct] = kept + fresh
        publish(acct, offline = outcome.result == AutoResult.OUTAGE)
        log("latest shows=${fresh.size} kept=${kept.size - kept.keys.count { it in fresh }}")
    }

    fun rows(): List<LatestEpisode> = ui.rows

    /** The player ids of the show's latest episodes as kept for [acct]. */
    fun cachedPlayableIds(acct: AccountId, podcastId: String): Set<String> =
        cache[acct]?.get(podcastId).orEmpty().mapNotNull { episodePlayable(it.podcast, it.episode, nowMs())?.id }.toSet()

    fun cacheAndPins(acct: AccountId): LatestCache =
        LatestCache(rowsOf(acct).mapNotNull { episodePlayable(it.podcast, it.episode, nowMs()) }, pinned[acct].orEmpty().toSet())

    fun markPlayed(item: PlayableItem) {
        pinned.getOrPut(account()) { ConcurrentHashMap.newKeySet() }.add(item.id)
    }

    private fun rowsOf(acct: AccountId): List<LatestEpisode> =
        cache[acct].orEmpty().values.flatten().sortedByDescending { it.episode.publishedAtMs ?: Long.MIN_VALUE }.take(MAX_ROWS)

    private fun publish(acct: AccountId, offline: Boolean) {
        val rows = rowsOf(acct)
        main.execute { if (account() == acct) ui = LatestUi(rows, loading = false, offline = offline) }
    }

    private companion object {
        const val PER_SHOW = 10
        const val MAX_ROWS = 100
    }
}
