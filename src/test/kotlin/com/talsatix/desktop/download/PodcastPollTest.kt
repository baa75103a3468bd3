package com.talsatix.desktop.download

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
    private val server = PodcastServer()
    private val store = PodcastServer.memoryStore()
    private val acct = AccountId("a")
    private val announced = ArrayList<Announcement>()
    private val delays = ArrayList<Long>()
    private val direct = PodcastServer.direct
    private val fetch = showFetchOf(server.transport)
    private val latest = LatestController({ store }, { acct }, direct, direct, direct, fetch, { false }, {}, { NOW }, null, false)

    private val poll = PodcastPoll(
        store = { store }, account = { acct }, io = direct, net = direct,
        schedule = { ms, _ -> delays += ms },
        fetchPage = fetch, isDown = { false },
        sinks = object : PollSinks {
            override fun latest(outcome: PageReadOutcome, followedIds: Set<String>, nowMs: Long) =
                latest.ingest(outcome, followedIds, nowMs)
            override fun queue(account: AccountId, pages: Map<String, List<PlayableItem>>) = Unit
            override fun announce(announcement: Announcement) { announced += announcement }
        },
        auto = object : AutoPort {
            override fun add(item: PlayableItem, refused: () -> Unit) = Unit
            override fun remove(itemIds: List<String>) = Unit
            override fun freeBytes() = Long.MAX_VALUE
            override fun playing(): String? = null
        },
        nowMs = { NOW },
    )

    @AfterTest
    fun stop() = server.close()

    @Test
    fun followedShowsNewEpisodeReachesLatestAndTheAnnouncement() {
        server.shows["talk"] = PodcastServer.Show("p1", "Talk Show", mutableListOf(PodcastServer.Ep("e1", "First", NOW - 2_000, "e1.mp3")))
        store.putSetting(AccountId.DEVICE, "alerts.background", "1", false)
        // Follow, then the follow's poll: the show's current episode is the baseline, nothing is announced.
        store.putLibraryRow(acct, LibraryList.SUBSCRIPTION, LibraryRow("p1", RecordKind.SHOW, "talk", "Talk Show"))
        poll.poll(PollReason.FOLLOW)
        assertEquals(listOf("First"), latest.rows().map { it.episode.title })
        assertTrue(announced.isEmpty())
        // The show publishes; the timer's poll brings it to Latest (newest first) and announces it once.
        server.shows["talk"]!!.episodes += PodcastServer.Ep("e2", "Second", NOW - 1_000, "e2.mp3")
        poll.poll(PollReason.TIMER)
        assertEquals(listOf("Second", "First"), latest.rows().map { it.episode.title })
        assertEquals(listOf("Second"), announced.single().items.map { it.title })
        assertEquals(listOf("Talk Show"), announced.single().shows)
        poll.poll(PollReason.TIMER)
        assertEquals(1, announced.size)
        assertEquals(POLL_EVERY_MS, delays.last())
    }

    @Test
    fun anUnreachableServerIsAnOutageThatBacksOff() {
        store.putLibraryRow(acct, LibraryList.SUBSCRIPTION, LibraryRow("p1", RecordKind.SHOW, "talk", "Talk Show"))
        server.close()
        poll.poll(PollReason.START)
        poll.poll(PollReason.TIMER)
        assertEquals(listOf(POLL_RETRY_FIRST_MS, 2 * POLL_RETRY_FIRST_MS), delays)
        assertTrue(latest.ui.offline)
    }

    private companion object {
        const val NOW = 1_700_000_000_000L
    }
}
