/*
 * Tests PodcastPoll's back-off when the server is gone and FeedRefreshJob's battery and delay
 * rules, and defines sinksInto and NoAuto for other tests in the package. The poll's schedule
 * lambda records each requested delay instead of waiting, so delays reads back the back-off
 * sequence. Its sinks feed a LatestController, whose ui state shows whether the poll counted an
 * outage.
 */
package com.talsatix.desktop.download

import com.talsatix.app.direct
import com.talsatix.app.library.LatestController
import com.talsatix.shared.download.PageReadOutcome
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PodcastPollTest {
    private val server = StubServer(StubServer.shows(Triple("talk", "p1", listOf("first" to null))))
    private val store = StubServer.memoryStore()
    private val acct = AccountId("a")
    private val delays = ArrayList<Long>()
    private val fetch = showFetchOf(server.transport())
    private val latest = LatestController({ store }, { acct }, direct, direct, direct, fetch, { false }, {}, System::currentTimeMillis, null, false)

    /**
     * Scheduling only records the delay in ms, so nothing runs again until the test calls poll
     * itself.
     */
    private val poll = PodcastPoll(
        store = { store }, account = { acct }, io = direct, net = direct,
        schedule = { ms, _ -> delays += ms },
        fetchPage = fetch, isDown = { false },
        sinks = sinksInto(latest), auto = NoAuto,
    )

    @AfterTest
    fun stop() = server.close()

    @Test
    fun anUnreachableServerIsAnOutageThatBacksOff() {
        store.putLibraryRow(acct, LibraryList.SUBSCRIPTION, LibraryRow("p1", RecordKind.SHOW, "talk", "Show talk"))
        // Closing the server before the first poll makes every page fetch fail.
        server.close()
        poll.poll(PollReason.START)
        poll.poll(PollReason.TIMER)
        // The first failure waits POLL_RETRY_FIRST_MS and the second waits twice as long.
        assertEquals(listOf(POLL_RETRY_FIRST_MS, 2 * POLL_RETRY_FIRST_MS), delays)
        assertTrue(latest.ui.offline)
    }

    @Test
    fun theFeedJobSkipsOnBatteryAndWaitsForTheEarliestFeed() {
        var onAc: Boolean? = false
        var refreshed = 0
        var due: Long? = 1_000_000L + 10_000
        // Now is fixed at 1_000_000 and the earliest feed is due 10 s later; the job is told there
        // are 3 feeds and that the machine is on battery.
        val job = FeedRefreshJob({ refreshed++ }, { due }, { 3 }, { onAc }, nowMs = { 1_000_000L })
        // On battery nothing is refreshed and no last refresh time is set.
        assertEquals(FeedRun.BATTERY, job.run())
        assertTrue(job.status.pausedOnBattery && refreshed == 0 && job.status.lastRefreshMs == null)
        // Unknown power counts as mains.
        onAc = null
        assertEquals(FeedRun.RAN, job.run())
        assertEquals(Triple(1, 3, false), Triple(refreshed, job.status.feeds, job.status.pausedOnBattery))
        // A feed due in 10 s still waits the minimum; one due in an hour waits the poll's usual time.
        assertEquals(FEED_REFRESH_MIN_MS, job.delayMs(0))
        due = 1_000_000L + 3_600_000
        assertEquals(POLL_EVERY_MS, job.delayMs(0))
        due = null
        // With no feed due and an argument of 1, the delay is the poll's first retry time.
        assertEquals(POLL_RETRY_FIRST_MS, job.delayMs(1))
    }
}

/** Poll sinks that hand the pages read to [latest] alone. */
fun sinksInto(latest: LatestController?) = object : PollSinks {
    override fun latest(outcome: PageReadOutcome, followedIds: Set<String>, nowMs: Long) {
        latest?.ingest(outcome, followedIds, nowMs)
    }
    override fun queue(account: AccountId, pages: Map<String, List<PlayableItem>>) = Unit
    override fun announce(announcement: Announcement) = Unit
}

/** Auto-downloads that take nothing. */
object NoAuto : AutoPort {
    override fun add(item: PlayableItem, refused: () -> Unit) = Unit
    override fun remove(itemIds: List<String>) = Unit
    override fun freeBytes() = Long.MAX_VALUE
    override fun playing(): String? = null
}
