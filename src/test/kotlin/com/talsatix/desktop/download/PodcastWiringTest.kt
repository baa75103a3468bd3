package com.talsatix.desktop.download

import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.desktop.auth.BrowserOpener
import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.notify.Note
import com.talsatix.desktop.notify.Notifier
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.seal.MemoryKeySource
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.store.InMemoryPlaybackStore
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.strings.DesktopOcStrings
import java.nio.file.Files
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** Job 26 through the podcast graph as the program builds it (buildDesktopPodcast), over the server stand-in. */
class PodcastWiringTest {
    // "second" is published eight seconds after the stand-in starts (the follow's poll took 2 s on a loaded machine).
    private val server = StubServer(StubServer.shows(Triple("talk", "p1", listOf("first" to null, "second" to 8))))
    private val started = System.currentTimeMillis()
    private val tmp = Files.createTempDirectory("wiring")
    private val app = DesktopApp(
        AppDirs(tmp.resolve("data"), tmp.resolve("cache"), tmp.resolve("logs")), DesktopOcStrings.load("en"), "en",
        keySource = MemoryKeySource(), opener = BrowserOpener { false }, log = { _, _ -> }, fingerprint = { 0 },
    )
    private val notes = LinkedBlockingQueue<Note>()
    private val notifier = object : Notifier {
        override fun show(note: Note, onClick: () -> Unit) { notes += note }
        override fun close() = Unit
        override val live = true
    }
    private val engine = DesktopAudioEngine(NullOutputs(true), log = {})
    private val playback = DesktopPlayback(engine, InMemoryPlaybackStore(), PlayerTexts("r", "u", "e", "c"), onLine = {})
    private val lib = DesktopLibrary({ app.store }, app::libraryAccount, server.transport())
    private val downloads = DesktopDownloads({ app.store }, app::libraryAccount, tmp.resolve("downloads"), OcThreads.store, Executor { })
    private val podcast = buildDesktopPodcast(app, lib, playback, downloads, showFetchOf(server.transport()), { notifier }, app.strings, {})

    @AfterTest
    fun stop() {
        podcast.poll.stop()
        playback.close()
        engine.stop()
        server.close()
    }

    private fun titles() = lib.latest.rows().map { it.episode.title }

    @Test
    fun aFollowedShowsNewEpisodeReachesLatestAndIsAnnounced() {
        podcast.notify.turn(true)
        // Follow: the library row (as the show screen writes it), then the podcast head's follow.
        OcThreads.store.submit {
            app.store.putLibraryRow(app.libraryAccount(), LibraryList.SUBSCRIPTION, LibraryRow("p1", RecordKind.SHOW, "talk", "Show talk"))
        }.get()
        podcast.onFollow("p1", "talk", true)
        awaitTrue { titles() == listOf("Ep first") }
        Thread.sleep(maxOf(0L, started + 8_200 - System.currentTimeMillis()))
        podcast.poll.poll(PollReason.TIMER)
        assertEquals(Note("1 new episode", "Show talk", "Open"), notes.poll(10, TimeUnit.SECONDS))
        awaitTrue { titles() == listOf("Ep second", "Ep first") }
        assertEquals(0, notes.size)
    }
}
