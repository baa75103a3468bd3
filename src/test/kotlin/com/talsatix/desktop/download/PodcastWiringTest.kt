/*
 * Builds the podcast graph through buildDesktopPodcast over a DesktopApp in a temp dir, a
 * NullOutputs audio engine and a StubServer with two shows, then checks that a follow brings
 * episodes into Latest, that a later poll announces a newly published episode, and that up next
 * leaves out an episode played to the end. The notifier collects notes in a queue. Downloads get
 * an Executor that never runs its tasks, so no file is fetched. Store writes go through
 * OcThreads.store, and the tests wait on them with get() or awaitTrue before checking.
 */
package com.talsatix.desktop.download

import com.talsatix.app.show.ShowPrefs
import com.talsatix.desktop.audio.AudioTestMedia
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
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.store.LazyPlaybackStore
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
    private val server = StubServer(StubServer.shows(Triple("talk", "p1", listOf("first" to null, "second" to 8)), Triple("news", "p2", listOf("n1" to null, "n2" to null))))
    /**
     * Taken after the server has started, so waiting until 8.2 s past this time is at least that
     * long after the server began.
     */
    private val started = System.currentTimeMillis()
    private val tmp = Files.createTempDirectory("wiring")
    /**
     * The app's data, cache and log directories all live under the temp dir.
     */
    private val app = DesktopApp(
        AppDirs(tmp.resolve("data"), tmp.resolve("cache"), tmp.resolve("logs")), DesktopOcStrings.load("en"), "en",
        keySource = MemoryKeySource(), opener = BrowserOpener { false }, log = { _, _ -> }, fingerprint = { 0 },
    )
    private val notes = LinkedBlockingQueue<Note>()
    /**
     * Each note is recorded and onClick is ignored.
     */
    private val notifier = object : Notifier {
        override fun show(note: Note, onClick: () -> Unit) { notes += note }
        override fun close() = Unit
        override val live = true
    }
    private val engine = DesktopAudioEngine(NullOutputs(true), log = {})
    /**
     * The run block loads the natives before DesktopPlayback is built.
     */
    private val playback = run {
        AudioTestMedia.natives()
        DesktopPlayback(engine, LazyPlaybackStore { app.store }, PlayerTexts("r", "u", "e", "c"), account = app::libraryAccount, onLine = {})
    }
    private val lib = DesktopLibrary({ app.store }, app::libraryAccount, server.transport())
    /**
     * The worker Executor drops every task, so queued downloads never run.
     */
    private val downloads = DesktopDownloads({ app.store }, app::libraryAccount, tmp.resolve("downloads"), OcThreads.store, Executor { })
    private val podcast = buildDesktopPodcast(app, lib, playback, downloads, showFetchOf(server.transport()), { notifier }, app.strings, {})

    @AfterTest
    fun stop() {
        // The poll is stopped first, so no poll is still running when playback, the engine and the
        // server close.
        podcast.poll.stop()
        playback.close()
        engine.stop()
        server.close()
    }

    /**
     * Episode titles in the order Latest shows them.
     */
    private fun titles() = lib.latest.rows().map { it.episode.title }

    /** Follows the show as the show screen does: its library row, then the podcast head's follow. */
    private fun follow(id: String, slug: String) {
        // get() waits for the library row to be written before onFollow is called.
        OcThreads.store.submit {
            app.store.putLibraryRow(app.libraryAccount(), LibraryList.SUBSCRIPTION, LibraryRow(id, RecordKind.SHOW, slug, "Show $slug"))
        }.get()
        podcast.onFollow(id, slug, true)
    }

    @Test
    fun aFollowedShowsNewEpisodeReachesLatestAndIsAnnounced() {
        // Notifications are turned on before the follow, so the later poll can announce.
        podcast.notify.turn(true)
        follow("p1", "talk")
        awaitTrue { titles() == listOf("Ep first") }
        // Sleeps until 8.2 s after start, when the second episode has been published; maxOf keeps
        // the sleep from going negative.
        Thread.sleep(maxOf(0L, started + 8_200 - System.currentTimeMillis()))
        podcast.poll.poll(PollReason.TIMER)
        // One new episode yields one note naming the show; a 10-second wait is allowed.
        assertEquals(Note("1 new episode", "Show talk", "Open"), notes.poll(10, TimeUnit.SECONDS))
        awaitTrue { titles() == listOf("Ep second", "Ep first") }
        // No other note may arrive, including none for the episode found at follow time.
        assertEquals(0, notes.size)
    }

    @Test
    fun upNextLeavesOutAnEpisodePlayedToTheEnd() {
        follow("p2", "news")
        awaitTrue { titles() == listOf("Ep n1", "Ep n2") }
        // The show's two cached episodes, in Latest order.
        val (n1, n2) = lib.latest.cacheAndPins(app.libraryAccount()).items
        playback.play(n1)
        awaitTrue { playback.now?.playing == true }
        // Seeking to 9 s of a 10-second episode lets it play out; the wait below asks the store
        // thread until n1 is recorded as completed.
        playback.seekTo(9_000, SeekBy.SLIDER)
        awaitTrue { OcThreads.store.submit<Boolean> { app.store.completedEpisodes(app.libraryAccount(), listOf("n1")).isNotEmpty() }.get() }
        // With the show's new episodes set to play last, up next fills in behind another item.
        OcThreads.store.submit { playback.showPrefs.write("p2", ShowPrefs(NewEpisodes.LAST)) }.get()
        // The other item plays the talk show's first file, so up next has an item to fill in
        // behind.
        playback.play(PlayableItem("other", PlayableKind.PODCAST_EPISODE, "Other", null, AudioTestMedia.url("${server.base}/castsite.example/media/talk/first.wav")))
        awaitTrue { playback.tailIds().isNotEmpty() }
        // Only n2 is left in the tail, because n1 was played to the end.
        assertEquals(setOf(n2.id), playback.tailIds())
    }
}
