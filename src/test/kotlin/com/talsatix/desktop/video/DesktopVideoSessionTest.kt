/*
 * Runs the desktop video session against a helper executable placed in a temp directory, which the
 * compose.application.resources.dir property points to. The tests cover opening a video through
 * the helper, pausing and resuming the audio port, following full screen between page and app, a
 * helper that never says hello falling back to the browser, and a helper run without DISPLAY
 * coming back up without embedding. Session state is read on the Swing event thread through edt
 * and polled with until. Host log lines are collected to find when the host gave up waiting for a
 * hello.
 */
package com.talsatix.desktop.video

import com.talsatix.app.player.VideoPresentation
import com.talsatix.app.screens.RecordingPort
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.video.CloseReason
import com.talsatix.shared.video.VideoState
import com.talsatix.ui.platform.SiteOpener
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail

/** The video job through the stand-in helper `stubs/talsatix-video`, found in the resources dir. */
class DesktopVideoSessionTest {
    private val dir: Path = Files.createTempDirectory("oc-video")
    /**
     * Made absolute so the symlink created in the temp dir still points at the right file.
     */
    private val stub: Path = Path.of("stubs/talsatix-video").toAbsolutePath()
    private val opened = CopyOnWriteArrayList<String>()
    private val log = CopyOnWriteArrayList<String>()
    /**
     * The audio port starts out playing a radio item, so pausing and resuming can be seen.
     */
    private val port = RecordingPort(NowState("radio:one", PlayableKind.RADIO, "One", playing = true), 1)
    /**
     * Page paths are never opened; every URL is recorded, and the list's add returns true.
     */
    private val site = object : SiteOpener {
        override fun open(path: String) = false

        override fun openUrl(url: String, external: Boolean): Boolean = opened.add(url)
    }

    init {
        // Set before any session is built; cleared again after each test.
        System.setProperty("compose.application.resources.dir", dir.toString())
    }

    @AfterTest
    fun clear() {
        System.clearProperty("compose.application.resources.dir")
        // VideoPresentation holds shared full-screen state, so it is reset between tests.
        VideoPresentation.reset()
        dir.toFile().deleteRecursively()
    }

    private fun helper(script: String? = null): File {
        val file = dir.resolve("talsatix-video")
        // With no script, the helper is a symlink to the stub file; otherwise the script text is
        // written as the helper.
        if (script == null) Files.createSymbolicLink(file, stub) else Files.writeString(file, script)
        return file.toFile().apply { setExecutable(true) }
    }

    /** When the host said it gave up on a helper without a hello (System.nanoTime), or 0. */
    @Volatile private var noHelloAt = 0L

    private fun video() = desktopVideoSession(port, site, { "en" }, { "Video" }, {
        log += it
        // Records when the host gave up on a helper without a hello, for the five-second check.
        if (it.contains("unavailable no hello")) noHelloAt = System.nanoTime()
    })

    /**
     * Runs block on the event thread and waits for it; the cast is unchecked because T may itself
     * be nullable.
     */
    private fun <T> edt(block: () -> T): T {
        var result: T? = null
        SwingUtilities.invokeAndWait { result = block() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Polls cond on the event thread every 20 ms for up to 20 s, and fails with the collected log.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!edt(cond)) {
            if (System.currentTimeMillis() > end) fail("no $what; log: $log")
            Thread.sleep(20)
        }
    }

    @Test
    fun opensThroughTheHelperFollowsPageFullScreenAndTheUsersClose() {
        helper()
        // Scripted user actions written beside the helper; the assertions below show that only the
        // video's own page URL reaches the site opener.
        Files.writeString(
            dir.resolve("talsatix-video.user"),
            "full on\nwait exitfull\nopen https://elsewhere.example/x\nopen https://www.youtube.com/watch?v=v1\nclose\n",
        )
        val video = video()
        // open returns true, and the state is Open as soon as it returns.
        assertTrue(edt { video.session.open("v1") })
        assertEquals(VideoState.Open("v1"), edt { video.session.state })
        until("hello in window mode") { video.embed.mode == EmbedMode.WINDOW }
        until("audio paused while the video plays") { !port.playing }
        until("page full screen") { VideoPresentation.full }
        // The app leaves full screen (FullscreenCollector's step): the page is asked to follow.
        edt { VideoPresentation.full = false; video.full.onApp(false) }
        until("the user's close") { video.session.state == VideoState.Closed }
        assertEquals(listOf("https://www.youtube.com/watch?v=v1"), opened)
        assertFalse(VideoPresentation.full)
        // Closing the video resumes the audio that it paused.
        assertTrue(port.playing, "audio resumed after the video")
        assertEquals(EmbedMode.NONE, video.embed.mode)
    }

    @Test
    fun audioTheUserStartsPausesTheVideoAndStaysTheirs() {
        helper()
        val video = video()
        edt { video.session.open("v2") }
        until("audio ducked") { !port.playing }
        // The user starts the audio and the session is told, which pauses the video page.
        edt { port.toggle(); video.session.onAudioChanged(true) }
        until("video paused") { log.any { it.endsWith("page paused") } }
        // The user pauses the audio again: closing the video must not resume it.
        edt { port.toggle(); video.session.close() }
        // close takes effect at once, and the audio the user paused stays paused.
        assertEquals(VideoState.Closed, video.session.state)
        assertFalse(port.playing)
    }

    @Test
    fun helperWithoutHelloFailsAfterFiveSecondsAndVideoGoesToTheBrowser() {
        // The helper sleeps and never prints a hello.
        helper("#!/bin/sh\nexec sleep 30\n")
        val video = video()
        val start = System.nanoTime()
        edt { video.session.open("v3") }
        until("the hello timeout") { video.session.state == VideoState.Closed }
        // The helper had its five seconds: the host gave up no sooner than that after the open.
        val waitedMs = (noHelloAt - start) / 1_000_000
        assertTrue(waitedMs >= 5_000, "gave up after $waitedMs ms; log: $log")
        // The host stays unavailable: the next video goes straight to the browser.
        assertTrue(edt { video.session.open("v4") })
        assertEquals(VideoState.Closed, video.session.state)
        assertEquals(
            listOf("https://tunewell.example/video/v3?lang=en", "https://tunewell.example/video/v4?lang=en"),
            opened,
        )
        assertTrue(log.any { it.contains("unavailable no hello") })
    }

    @Test
    fun exitCodeFiveBeforeHelloRespawnsWithoutEmbedding() {
        // A wrapper that runs the helper with DISPLAY unset and passes all arguments through.
        val noX = helper("#!/bin/sh\nexec env -u DISPLAY '$stub' \"$@\"\n")
        val embed = VideoEmbed()
        val closed = CopyOnWriteArrayList<CloseReason>()
        // The host is built directly, with a fixed embed target of 42.
        val host = DesktopVideoHost(helper = { noX }, openExternal = { true }, embed = embed, embedTarget = { 42L })
        assertTrue(edt { host.show("https://tunewell.example/video/v5?lang=en", {}, { closed += it }) })
        until("the respawn's hello") { embed.mode == EmbedMode.WINDOW }
        // The host came back with embedding turned off but is not marked unavailable.
        assertTrue(host.embedOff)
        assertFalse(host.unavailable)
        edt { host.close() }
        // Closing from the host side does not call the close callback.
        assertEquals(emptyList(), closed)
    }

    /**
     * Reads the playing flag of the port's current item; now must not be null.
     */
    private val RecordingPort.playing get() = now!!.playing
}
