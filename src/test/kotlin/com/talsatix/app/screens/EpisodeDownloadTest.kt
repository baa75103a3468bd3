/*
 * Checks that downloading an episode from its page fills the library's Downloads segment and that
 * the downloaded row plays. ScreensOverStub is built with a DesktopDownloads that runs on two
 * single-thread executors, one for control and one for work, sees unlimited free space, and has a
 * refresh that always reports SKIPPED. The downloads finish on those threads, so the test waits on
 * the store and the engine's rows with timeouts.
 */
package com.talsatix.app.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsatix.app.store.LibrarySegment
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.desktop.audio.http.EpisodeFetch
import com.talsatix.desktop.download.DesktopDownloadSlots
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.shell.DesktopDetailSlots
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.RefreshResult
import com.talsatix.shared.store.AccountId
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlin.test.assertEquals

class EpisodeDownloadTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Shut down after each test, before the screens are closed.
     */
    private val threads = List(2) { Executors.newSingleThreadExecutor() }
    /**
     * refresh passes SKIPPED and the same stale value to done.
     */
    private val s = ScreensOverStub { o ->
        DesktopDownloads(
            store = { o.store }, account = { AccountId.DEVICE }, dir = Files.createTempDirectory("dl").resolve("downloads"),
            control = threads[0], worker = threads[1], fetch = EpisodeFetch(freeBytes = { Long.MAX_VALUE }),
            refresh = { stale, done -> done(RefreshResult.SKIPPED, stale) }, freeBytes = { Long.MAX_VALUE },
        )
    }
    private val engine = s.engine!!
    private val port = RecordingPort()
    private val nav = Nav(Screen.Episode("morning-wave", "first-light"))

    @After
    fun stop() {
        threads.forEach { it.shutdownNow() }
        s.close()
    }

    @Test
    fun downloadOnAnEpisodeFillsTheLibrarysDownloadsWhereItPlays() {
        // Provided around the content, so the episode page uses these desktop slots and the
        // download slots built on the engine.
        val slots = DesktopDetailSlots({}, downloadSlots = DesktopDownloadSlots(engine) {})
        rule.setContent { Hosted(port) { CompositionLocalProvider(LocalDetailSlots provides slots) { s.Content(nav) } } }
        rule.onNodeWithText("Download").performClick()
        // Waits up to ten seconds for the store to record this episode's download as DONE.
        rule.waitUntil(10_000) { s.store.downloadOf(AccountId.DEVICE, "podcast_episode:e1")?.state == DownloadState.DONE }
        // The Downloads segment is selected before the Library tab is pushed.
        s.lib.library.show(LibrarySegment.DOWNLOADS)
        nav.push(Screen.Root(Tab.LIBRARY))
        // Waits for the engine's rows to catch up with the store before the row is clicked.
        rule.waitUntil(5_000) { engine.ui.rows.any { it.state == DownloadState.DONE } }
        rule.onNodeWithContentDescription("First light").performClick()
        assertEquals(listOf("First light"), port.played.map { it.title })
    }
}
