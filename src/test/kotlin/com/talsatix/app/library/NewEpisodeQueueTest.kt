/*
 * Tests that NewEpisodeQueue offers a followed show's new episodes to the playback queue exactly
 * once. DesktopPlayback runs over a DesktopAudioEngine with NullOutputs; its main work goes to a
 * single named thread that isMainThread recognises, and its store work runs at once on the caller.
 * The port wraps DesktopQueuePort so every offer result also lands in a blocking queue that the
 * test polls with a timeout.
 */
package com.talsatix.app.library

import com.talsatix.app.direct
import com.talsatix.app.playback.QueueOffer
import com.talsatix.app.playback.QueuePort
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.desktop.download.DesktopQueuePort
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.QueueTarget
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.InMemoryPlaybackStore

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class NewEpisodeQueueTest {
    /**
     * The thread name is what isMainThread checks to recognise main-thread calls.
     */
    private val main = Executors.newSingleThreadExecutor { Thread(it, "test-main") }
    private val engine = DesktopAudioEngine(NullOutputs(true), log = {})
    private val playback = DesktopPlayback(
        engine, InMemoryPlaybackStore(), PlayerTexts("r", "u", "e", "c"),
        mainExecutor = main, storeExecutor = direct, isMainThread = { Thread.currentThread().name == "test-main" },
        onLine = {},
    )
    private val offers = LinkedBlockingQueue<QueueOffer>()
    private val real = DesktopQueuePort(playback, main)
    /**
     * Delegates every member to the real port except offer, which copies each result into offers
     * before passing it on.
     */
    private val port = object : QueuePort by real {
        override fun offer(items: List<PlayableItem>, where: QueueWhere, done: (QueueOffer) -> Unit) =
            real.offer(items, where) { offers += it; done(it) }
    }
    private val store = StubServer.memoryStore()
    private val acct = AccountId("a")

    @AfterTest
    fun stop() {
        playback.close()
        engine.stop()
        main.shutdownNow()
    }

    /**
     * Builds a playable for episode n of podcast p1; the !! expects episodePlayable to return an
     * item for these values.
     */
    private fun ep(n: Int) = episodePlayable(
        CatalogPodcast("p1", "talk", "Talk", null), CatalogEpisode("e$n", "e$n", "E$n", "https://media.example/e$n.mp3", null, 60), 0L,
    )!!

    @Test
    fun aFollowedShowsNewEpisodesGoToTheQueueOnce() {
        // The fifth argument reports the set holding e1's id for any account and show.
        val queue = NewEpisodeQueue({ store }, direct, port, { NewEpisodes.LAST }, { _, _ -> setOf(ep(1).id) }, {})
        // Followed with e1 in Latest: e1 is the baseline, e2 and e3 are new.
        queue.onFollow(acct, "p1", true)
        queue.onShowPages(acct, mapOf("p1" to listOf(ep(3), ep(2), ep(1))))
        // e3 and e2 go to the playlist; poll waits up to five seconds because the offer completes
        // on the main thread.
        assertEquals(QueueOffer(QueueTarget.PLAYLIST, 2, atCap = false), offers.poll(5, TimeUnit.SECONDS))
        assertEquals(2, playback.queueCount)
        // The next poll finds nothing new.
        queue.onShowPages(acct, mapOf("p1" to listOf(ep(3), ep(2), ep(1))))
        // Waits for the main thread to run every task submitted before it, so any second offer
        // would already be in offers.
        main.submit { }.get()
        assertEquals(0, offers.size)
    }
}
