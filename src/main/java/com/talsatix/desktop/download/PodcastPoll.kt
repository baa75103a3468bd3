package com.talsatix.desktop.download

import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.download.AUTO_COUNTS
import com.talsatix.shared.download.AutoResult
import com.talsatix.shared.download.AutoShow
import com.talsatix.shared.download.PageReadOutcome
import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.download.autoShowsOf
import com.talsatix.shared.download.autoSnapshot
import com.talsatix.shared.download.candidates
import com.talsatix.shared.download.planAuto
import com.talsatix.shared.download.readShowPages
import com.talsatix.shared.library.decodeSeen
import com.talsatix.shared.library.encodeSeen
import com.talsatix.shared.library.mergeSeen
import com.talsatix.shared.library.newForQueue
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.RefreshBudget
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** The usual time between checks. */
const val POLL_EVERY_MS = 30L * 60 * 1_000

/** The first retry after a failed check. */
const val POLL_RETRY_FIRST_MS = 60L * 1_000

/** The most notices per show. */
const val NOTICE_MAX_PER_SHOW = 10

/**
 * The next wait after [failures] failed checks in a row: the first retry
 * comes quickly, then backs off to at most [POLL_EVERY_MS].
 */
fun pollDelayMs(failures: Int): Long =
    if (failures <= 0) POLL_EVERY_MS
    else minOf(POLL_EVERY_MS, POLL_RETRY_FIRST_MS shl (failures - 1).coerceAtMost(10))

/** The settings key that remembers what a show's checks have already seen. */
fun noticeSeenKey(podcastId: String): String = "notify.seen.$podcastId"

/// Background polling of followed podcasts.
///
/// Each poll reads the followed shows' pages, hands the result to [sinks], runs auto-download and new-episode
/// announcements, and then schedules the next poll. Overlapping polls are dropped while one is running.
///
/// When [followed] is set, it is refreshed before the read (through [job] if given) and supplies the read order and
/// page fetch; otherwise pages are read directly and a network outage short-circuits the poll.
class PodcastPoll(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val net: Executor,
    private val schedule: (Long, () -> Unit) -> Unit,
    private val fetchPage: (String) -> ShowFetch,
    private val isDown: () -> Boolean,
    private val sinks: PollSinks,
    private val auto: AutoPort,
    /// injectable clock
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = {},
    /// optional followed source; null reads the show pages directly.
    private val followed: FollowedSource? = null,
    /// refresh job run before the followed-source read; also supplies the poll delays when set.
    private val job: FeedRefreshJob? = null,
) {
    // Set for the whole poll and cleared only in finish, so every path through begin and applyRead
    // must end in finish or later polls are all dropped.
    private val busy = AtomicBoolean(false)
    private val failures = AtomicInteger(0)
    // Generation counter: each finish bumps it, and a scheduled callback polls only if no later
    // finish has happened since, so older timers become no-ops.
    private val timer = AtomicInteger(0)
    @Volatile
    private var stopped: Boolean = false
    @Volatile
    private var lastAccount: AccountId? = null

    fun start() = poll(PollReason.START)

    fun stop() {
        stopped = true
    }

    /// Polls again if the current account differs from the one the last poll started with.
    fun accountChanged() {
        io.execute {
            // Null means no poll has begun yet, so there is nothing to redo; start covers the
            // first poll.
            val previous = lastAccount ?: return@execute
            if (account() != previous) poll(PollReason.ACCOUNT)
        }
    }

    fun poll(reason: PollReason) {
        // Stopping blocks new polls only; a poll already running still applies its read and
        // reaches finish, which then schedules nothing.
        if (stopped) return
        if (!busy.compareAndSet(false, true)) {
            log("poll dropped reason=${reason.name}")
            return
        }
        io.execute {
            try {
                begin(reason)
            } catch (_: Exception) {
                // A throw from begin still releases busy and counts as a failure for backoff.
                finish(reason, "ERROR", shows = 0, failed = 0, picked = 0, announced = 0)
            }
        }
    }

    private fun begin(reason: PollReason) {
        val acct = account()
        lastAccount = acct
        val s = store()
        // Followed shows; only those with a slug can be read.
        val followed = s.libraryRows(acct, LibraryList.SUBSCRIPTION).filter { it.kind == RecordKind.SHOW }
        // Rows without a slug are not read but stay in followedIds, so pruning the seen ledger
        // still keeps them.
        val targets = followed.mapNotNull { row -> row.slug?.let { row.id to it } }
        if (targets.isEmpty()) {
            finish(reason, "IDLE", 0, 0, 0, 0)
            return
        }
        val direct = this.followed
        // Fast-fail whole-network loss. A followed source has its own read path, so no network gate on that path.
        if (direct == null && isDown()) {
            finish(reason, "OFFLINE", 0, 0, 0, 0)
            return
        }
        val followedIds = followed.map { it.id }.toSet()
        net.execute {
            // On the followed-source path, refresh first, then read in the source's order through its page fetch.
            // An unexpected throw degrades to an outage rather than escaping onto the worker thread.
            val read = try {
                if (direct == null) {
                    readShowPages(targets, fetchPage)
                } else {
                    if (job != null) job.run() else direct.refresh(RefreshBudget.desktop(nowMs()))
                    readShowPages(direct.order(targets), direct.pageFetch(fetchPage))
                }
            } catch (_: Exception) {
                // An empty outage result: no pages and no failed count, so finish reports
                // failed=0.
                PageReadOutcome(AutoResult.OUTAGE, emptyList(), 0)
            }
            io.execute {
                try {
                    applyRead(reason, acct, followedIds, read)
                } catch (_: Exception) {
                    // Count the failure so the next poll backs off.
                    finish(reason, "ERROR", read.pages.size, read.failed, 0, 0)
                }
            }
        }
    }

    /// Applies a finished read on the io executor.
    private fun applyRead(
        reason: PollReason,
        acct: AccountId,
        followedIds: Set<String>,
        read: PageReadOutcome,
    ) {
        // Apply only to the account that is still current; a read for a previous account must not touch the new
        // account's rows.
        if (account() != acct) {
            finish(reason, "STALE", 0, 0, 0, 0)
            return
        }
        // Read the clock once for this cycle.
        val now = nowMs()
        // Runs before the outage check, so sinks also see outage results.
        sinks.latest(read, followedIds, now)
        // An outage stops here and counts as a failure, so the next poll backs off.
        if (read.result == AutoResult.OUTAGE) {
            finish(reason, "OUTAGE", 0, read.failed, 0, 0)
            return
        }
        val shows = autoShowsOf(read, now)
        sinks.queue(acct, shows.associate { it.podcastId to it.episodes })
        val picked = autoStep(acct, followedIds, shows, now)
        val announced = noticeStep(acct, read, shows)
        finish(reason, "OK", read.pages.size, read.failed, picked, announced)
    }

    /// Picks and enqueues auto-downloads for shows that are not opted out; returns the number enqueued.
    private fun autoStep(
        acct: AccountId,
        followedIds: Set<String>,
        shows: List<AutoShow>,
        now: Long,
    ): Int {
        val s = store()
        if (s.setting(AccountId.DEVICE, "autodl.on") != "1") return 0
        // A missing, unparseable or unlisted count falls back to 3.
        val count = s.setting(AccountId.DEVICE, "autodl.count")?.toIntOrNull()?.takeIf { it in AUTO_COUNTS } ?: 3
        // Per-show opt-out; the seen ledger is pruned to the followed shows.
        val wanted = shows.filter { s.setting(acct, "autodl.off." + it.podcastId) != "1" }
        s.pruneAutoSeenShows(acct, followedIds)
        // Prune each show's seen ledger to its current episodes.
        for (show in wanted) {
            // A show whose read returned no episodes keeps its ledger; pruning against an empty
            // set would clear it.
            if (show.episodes.isNotEmpty()) s.pruneAutoSeen(acct, show.podcastId, show.episodes.map { it.id }.toSet())
        }
        val present = s.downloads(acct).map { it.item.id }.toSet()
        val completed = s.completedEpisodes(acct, wanted.flatMap { sh -> sh.episodes.map { it.id } })
        val picks = candidates(wanted, count, present, s.autoSeen(acct), completed)
        val plan = planAuto(picks, autoSnapshot(s, acct, auto.playing()), 10_000_000_000L, auto.freeBytes())
        if (plan.evict.isNotEmpty()) auto.remove(plan.evict)
        var added = 0
        for (item in plan.enqueue) {
            // Items with no parent ref are skipped: not marked seen, not added and not counted.
            val refId = item.ref?.parentId ?: continue
            // Mark the episode seen before adding it; the add callback unmarks it so a later cycle can pick it again.
            s.markAutoSeen(acct, refId, listOf(item.id), now)
            auto.add(item) {
                io.execute {
                    // A store failure inside the callback is swallowed so it cannot escape the io
                    // task.
                    runCatching { store().unmarkAutoSeen(acct, item.id) }
                }
            }
            // Counts items handed to add, not downloads that finished.
            added++
        }
        return added
    }

    /// Records the episodes seen per show and, when background alerts are on, announces the new ones.
    /// Returns the number of episodes announced.
    private fun noticeStep(
        acct: AccountId,
        read: PageReadOutcome,
        shows: List<AutoShow>,
    ): Int {
        val s = store()
        // Independent of the auto-download toggle. Off → no announcement, but seen is still recorded,
        // so enabling later starts from the current catalog.
        val on = s.setting(AccountId.DEVICE, "alerts.background") == "1"
        // Show titles for the announcement.
        val titles = read.pages.associate { it.podcastId to it.page.show.podcast.titleOf() }
        val notices = ArrayList<PlayableItem>()
        // Insertion order with no duplicates, so each show's title appears once, in the order of
        // shows.
        val names = LinkedHashSet<String>()
        for (show in shows) {
            // Shows with no episodes neither announce nor update their seen record.
            if (show.episodes.isEmpty()) continue
            val key = noticeSeenKey(show.podcastId)
            val seen = decodeSeen(s.setting(acct, key))
            val completed = s.completedEpisodes(acct, show.episodes.map { it.id })
            val fresh = newForQueue(
                show.podcastId,
                show.episodes,
                seen?.toSet(),
                emptySet(),
                completed,
                emptySet(),
                10,
            )
            // Record the current episodes as seen whether or not anything is announced.
            s.putSetting(acct, key, encodeSeen(mergeSeen(seen ?: emptyList(), show.episodes.map { it.id })), false)
            if (fresh.isNotEmpty()) {
                notices += fresh
                titles[show.podcastId]?.let { names += it }
            }
        }
        if (on && notices.isNotEmpty()) {
            sinks.announce(Announcement(notices, names.toList()))
            // The count is reported only when an announcement is sent; with alerts off it is 0
            // even though seen was updated.
            return notices.size
        }
        return 0
    }

    private fun CatalogPodcast.titleOf(): String = title.trim()

    private fun finish(
        reason: PollReason,
        result: String,
        shows: Int,
        failed: Int,
        picked: Int,
        announced: Int,
    ) {
        log("poll reason=${reason.name} result=$result shows=$shows failed=$failed picked=$picked new=$announced")
        // OFFLINE/OUTAGE/ERROR count up for backoff; any other result resets the count.
        val refreshFailures = if (result == "OFFLINE" || result == "OUTAGE" || result == "ERROR") failures.incrementAndGet() else failures.updateAndGet { 0 }
        // STALE retries after a short fixed delay; otherwise the job's delay applies if set, else pollDelayMs.
        val delay = if (result == "STALE") 1_000L else (job?.delayMs(refreshFailures) ?: pollDelayMs(refreshFailures))
        val mine = timer.incrementAndGet()
        // If busy were still set when the scheduled callback runs, that TIMER poll would be
        // dropped and polling would stop.
        busy.set(false) // release before scheduling the next poll
        if (stopped) return
        schedule(delay) {
            if (timer.get() == mine) poll(PollReason.TIMER)
        }
    }

}
