package com.talsatix.app.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsatix.app.MapCache
import com.talsatix.app.direct
import com.talsatix.app.library.LatestController
import com.talsatix.app.library.LocalLibrarySlots
import com.talsatix.app.library.SavedController
import com.talsatix.app.player.JumpBack
import com.talsatix.app.show.EpisodeController
import com.talsatix.app.show.EpisodeScreen
import com.talsatix.app.show.StoreEpisodeProgress
import com.talsatix.app.store.LibraryController
import com.talsatix.app.store.LibraryFill
import com.talsatix.app.store.LibrarySegment
import com.talsatix.app.transcript.TranscriptController
import com.talsatix.app.ui.DetailSlots
import com.talsatix.app.ui.LibraryScreen
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.desktop.audio.http.EpisodeFetch
import com.talsatix.desktop.download.DesktopDownloadSlots
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopLibrarySlots
import com.talsatix.desktop.download.StubServer
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.RefreshResult
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlin.test.assertEquals

class EpisodeDownloadTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = StubServer(StubServer.shows(Triple("morning-wave", "p1", listOf("first-light" to null))))
    private val store = StubServer.memoryStore()
    private val cache = MapCache()
    private val acct = { AccountId.DEVICE }
    private val now = { 5L }
    private val log = { _: String, _: String -> }
    private val port = RecordingPort()
    private val threads = List(2) { Executors.newSingleThreadExecutor() }
    private val engine = DesktopDownloads(
        store = { store }, account = acct, dir = Files.createTempDirectory("dl").resolve("downloads"),
        control = threads[0], worker = threads[1], fetch = EpisodeFetch(freeBytes = { Long.MAX_VALUE }),
        refresh = { stale, done -> done(RefreshResult.SKIPPED, stale) }, freeBytes = { Long.MAX_VALUE },
    )
    private val library = LibraryController({ store }, acct, direct, direct, LibraryFill({ store }, stub.transport(), direct, direct, now, log), {}, now, log)
    private val saved = SavedController({ store }, acct, direct, direct, {}, now)
    private val nav = Nav(Screen.Episode("morning-wave", "first-light"))

    @After
    fun stop() {
        threads.forEach { it.shutdownNow() }
        stub.close()
    }

    @Test
    fun downloadOnAnEpisodeFillsTheLibrarysDownloadsWhereItPlays() {
        val slots = object : DetailSlots {
            override val downloads = DesktopDownloadSlots(engine) {}
        }
        rule.setContent {
            Hosted(port) {
                CompositionLocalProvider(LocalDetailSlots provides slots, LocalLibrarySlots provides DesktopLibrarySlots(engine)) {
                    if (nav.top is Screen.Episode) EpisodeScreen(
                        EpisodeController(cache, stub.transport(), direct, direct, direct, now, log), "morning-wave", "first-light",
                        Reachability.ONLINE, nav::push, saved, JumpBack(now, { _, _ -> {} }, {}),
                        TranscriptController(cache, direct, direct, now, log), StoreEpisodeProgress(store, acct), direct, direct, { _, _ -> }, Modifier,
                    ) else LibraryScreen(
                        library, LatestController({ store }, acct, direct, direct, direct, { error("no reads") }, { false }, {}, now, null, false),
                        saved, JumpBack(now, { _, _ -> {} }, {}), { _, f -> f() }, nav::push, port::playNow, {}, Modifier, null,
                    )
                }
            }
        }
        rule.onNodeWithText("Download").performClick()
        rule.waitUntil(10_000) { store.downloadOf(AccountId.DEVICE, "podcast_episode:first-light")?.state == DownloadState.DONE }
        library.show(LibrarySegment.DOWNLOADS)
        nav.push(Screen.Root(Tab.LIBRARY))
        rule.waitUntil(5_000) { engine.ui.rows.any { it.state == DownloadState.DONE } }
        rule.onNodeWithContentDescription("Ep first-light").performClick()
        assertEquals(listOf("Ep first-light"), port.played.map { it.title })
    }
}
