package com.talsatix.desktop.download

import com.talsatix.app.direct
import com.talsatix.desktop.audio.http.EpisodeFetch
import com.talsatix.desktop.awaitTrue
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.download.AUTO_RESERVE_BYTES
import com.talsatix.shared.download.AutoSnapshot
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.planAuto
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.player.RefreshResult
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind
import java.nio.file.Files
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopDownloadsTest {
    private val server = StubServer(
        StubServer.shows(Triple("one", "p1", List(4) { "a$it" to null }), Triple("two", "p2", listOf("b0" to null))),
    )
    private val store = StubServer.memoryStore()
    private val acct = AccountId("a")
    private val dir = Files.createTempDirectory("dl").resolve("downloads")
    private val threads = ArrayList<java.util.concurrent.ExecutorService>()
    private var refreshes = 0

    @AfterTest
    fun stop() {
        threads.forEach { it.shutdownNow() }
        server.close()
    }

    private fun item(id: String, media: String) = episodePlayable(
        CatalogPodcast("p1", "one", "Show one", null),
        CatalogEpisode(id, id, "Ep $id", "${server.base}/castsite.example/media/one/$media.wav", null, 10), 0L,
    )!!

    private fun engine(worker: Executor? = null) = DesktopDownloads(
        store = { store }, account = { acct }, dir = dir,
        control = Executors.newSingleThreadExecutor().also { threads += it },
        worker = worker ?: Executors.newSingleThreadExecutor().also { threads += it },
        fetch = EpisodeFetch(freeBytes = { Long.MAX_VALUE }),
        // The enclosure moved: the refreshed item points at a3's file.
        refresh = { stale, done -> refreshes++; done(RefreshResult.SKIPPED, stale.copy(source = item("x", "a3").source)) },
        freeBytes = { Long.MAX_VALUE },
    )

    private fun state(id: String) = store.downloadOf(acct, id)?.state

    @Test
    fun downloadsCompleteResumeAfterARestartRefreshAStaleEnclosureOnceAndDelete() {
        val first = engine()
        first.start()
        val e1 = item("a0", "a0")
        first.add(e1)
        awaitTrue { state(e1.id) == DownloadState.DONE }
        // Every episode of the fixture is the same ten-second tone.
        val audio = Files.readAllBytes(first.fileOf(e1.id))
        assertEquals(160_044, audio.size)

        // A crash left e2 half fetched: a new engine keeps e1 and resumes e2 from its part file.
        // The first engine is gone first, so it cannot take e2 up itself while the crash is staged.
        threads.forEach { it.shutdown(); it.awaitTermination(10, TimeUnit.SECONDS) }
        val e2 = item("a1", "a1")
        store.putDownload(acct, e2, 2L)
        store.markDownload(e2.id, DownloadState.DOWNLOADING, DownloadFailure.NONE, 100_000, 300_000)
        Files.write(dir.resolve(DesktopDownloads.hash(e2.id) + DesktopDownloads.PART), audio.copyOf(100_000))
        val second = engine()
        second.start()
        awaitTrue { state(e2.id) == DownloadState.DONE }
        assertContentEquals(audio, Files.readAllBytes(second.fileOf(e2.id)))
        assertEquals(DownloadState.DONE, state(e1.id))
        assertEquals(second.fileOf(e1.id), second.fileFor(e1.source.href))

        // A 404 asks once for the enclosure again, and the download goes on from the new address.
        val e3 = item("a2", "gone")
        second.add(e3)
        awaitTrue { state(e3.id) == DownloadState.DONE }
        assertEquals(1, refreshes)
        assertEquals(item("x", "a3").source, store.downloadOf(acct, e3.id)!!.item.source)
        assertContentEquals(audio, Files.readAllBytes(second.fileOf(e3.id)))

        second.remove(listOf(e1.id))
        // The row goes, then the file, in the same control task.
        awaitTrue { store.downloadOf(acct, e1.id) == null && !Files.exists(second.fileOf(e1.id)) }
        assertTrue(Files.exists(second.fileOf(e2.id)))
    }

    @Test
    fun autoDownloadsQueueOnlyTheShowsSwitchedOn() {
        store.putLibraryRow(acct, LibraryList.SUBSCRIPTION, LibraryRow("p1", RecordKind.SHOW, "one", "One"))
        store.putLibraryRow(acct, LibraryList.SUBSCRIPTION, LibraryRow("p2", RecordKind.SHOW, "two", "Two"))
        // The worker never runs, so queued rows stay unfinished.
        val downloads = DesktopDownloads({ store }, { acct }, dir, direct, Executor { }, freeBytes = { Long.MAX_VALUE })
        val poll = PodcastPoll(
            { store }, { acct }, direct, direct, { _, _ -> }, showFetchOf(server.transport()), { false }, sinksInto(null),
            DownloadsAutoPort(downloads) { null },
        )
        val switches = AutoSwitches({ store }, { acct }, direct, direct, downloads) { poll.poll(PollReason.SWITCH) }
        fun queued() = store.downloads(acct).filter { it.origin == DownloadOrigin.AUTO }.map { it.item.ref!!.id }.sorted()

        // One show switched on while the master is off: the master comes on for that show alone.
        switches.setShow("p2", true)
        assertTrue(switches.on && switches.isShowOn("p2") && !switches.isShowOn("p1"))
        assertEquals(listOf("b0"), queued())
        // The other show on: of its newest three (the default count), those not played to the end are queued.
        store.putPosition(acct, PositionInput(RecordKind.EPISODE, "a1", 9_000, 9_000, true))
        switches.setShow("p1", true)
        assertEquals(listOf("a0", "a2", "b0"), queued())
        // A show off removes its unfinished auto downloads; the master off removes the rest.
        switches.setShow("p2", false)
        assertEquals(listOf("a0", "a2"), queued())
        switches.turn(false)
        assertEquals(emptyList(), queued())

        // A disk too full for the pick even once every finished auto download went keeps them all.
        val done = DownloadRow(item("a0", "a0"), DownloadState.DONE, DownloadFailure.NONE, 60_000, 60_000, 1L, DownloadOrigin.AUTO, null)
        val plan = planAuto(listOf(item("a1", "a1")), AutoSnapshot(listOf(done), null), 10_000_000_000L, AUTO_RESERVE_BYTES + 50_000)
        assertEquals(emptyList<Any>() to emptyList(), plan.evict to plan.enqueue)
    }
}
