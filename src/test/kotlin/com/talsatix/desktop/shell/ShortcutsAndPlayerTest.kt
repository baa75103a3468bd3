package com.talsatix.desktop.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsatix.app.player.JumpBack
import com.talsatix.app.player.MINI_BAR_ID
import com.talsatix.app.player.MINI_BAR_PLAY_ID
import com.talsatix.app.player.MiniBar
import com.talsatix.desktop.DesktopUi
import com.talsatix.desktop.audio.AudioTestMedia
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.MediaServer
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.desktop.desktopArtworkLoader
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.store.InMemoryPlaybackStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.strings.DesktopOcStrings
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.util.concurrent.Executors
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

/** The keys and the mini bar drive a real DesktopPlayback over NullOutputs. */
class ShortcutsAndPlayerTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = MediaServer()
    private val main = Executors.newSingleThreadExecutor { Thread(it, "test-main") }
    private val storeLane = Executors.newSingleThreadExecutor()
    private val engine = DesktopAudioEngine(NullOutputs(true), log = {})
    private val playback = run {
        AudioTestMedia.natives()
        DesktopPlayback(
            engine = engine, store = InMemoryPlaybackStore(), texts = PlayerTexts("r", "u", "e", "c"),
            onPlay = { _, _ -> }, mainExecutor = main, storeExecutor = storeLane,
            isMainThread = { Thread.currentThread().name == "test-main" }, onLine = {},
        )
    }

    @After
    fun tearDown() {
        playback.close(); engine.stop(); server.close(); main.shutdownNow(); storeLane.shutdownNow()
    }

    private fun playEpisode() {
        server.bytes("/ep.wav", AudioTestMedia.wav(60.0))
        val item = PlayableItem(
            "podcast_episode:ep", PlayableKind.PODCAST_EPISODE, "Episode", "Show",
            AudioTestMedia.url("${server.base}/ep.wav"), ref = PlayRef(RecordKind.EPISODE, "ep", "show"),
        )
        playback.play(listOf(item), 0)
        await("playing") { playback.now?.playing == true && playback.positionMs() > 200 }
    }

    private fun await(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("no $what")
            Thread.sleep(20)
        }
    }

    @OptIn(InternalComposeUiApi::class)
    private fun key(k: Key, shift: Boolean = false, codePoint: Int = 0) =
        KeyEvent(k, KeyEventType.KeyDown, codePoint = codePoint, isShiftPressed = shift)

    @Test
    fun spaceJLBracketsAndQuestionMarkActThroughTheShortcutRunner() {
        playEpisode()
        var help by mutableStateOf(false)
        val shortcuts = ShortcutsHandle(object : LinkClipboard { override fun copy(text: String) {} })
        val runner = ShortcutRunner(
            playback, { emptyList() }, JumpBack(System::currentTimeMillis, { _, _ -> {} }, {}), { null }, shortcuts.clipboard,
            { shortcuts.textFocus.active }, {}, { help = true },
        )
        shortcuts.handler = shortcutKeyHandler(runner)
        rule.setContent {
            DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader()) { if (help) ShortcutsSheet(onDismiss = { help = false }) }
        }

        assertTrue(shortcuts.onKey(key(Key.Spacebar)))
        await("paused") { playback.now?.playing == false }
        val at = playback.positionMs()
        assertTrue(shortcuts.onKey(key(Key.L)))
        await("skipped forward") { playback.positionMs() >= at + 25_000 }
        assertTrue(shortcuts.onKey(key(Key.J)))
        await("skipped back") { playback.positionMs() in at + 10_000..at + 20_000 }
        assertEquals(true, playback.now?.speedAllowed)
        assertTrue(shortcuts.onKey(key(Key.RightBracket)))
        await("faster") { playback.now?.speed == 1.25f }
        assertTrue(shortcuts.onKey(key(Key.LeftBracket)))
        await("back to 1x") { playback.now?.speed == 1f }
        assertTrue(shortcuts.onKey(key(Key.Spacebar)))
        await("playing again") { playback.now?.playing == true }
        // While a text field has focus the keys go to the field.
        shortcuts.textFocus.set(this, true)
        assertEquals(false, shortcuts.onKey(key(Key.Spacebar)))
        shortcuts.textFocus.set(this, false)

        assertTrue(shortcuts.onKey(key(Key.Slash, shift = true, codePoint = '?'.code)))
        rule.waitForIdle()
        rule.onNodeWithText("Play or pause", substring = true).assertExists()
    }

    @Test
    fun theMiniBarOpensNowPlayingAndItsButtonPlaysAndPauses() {
        playEpisode()
        var npOpen by mutableStateOf(false)
        rule.setContent {
            DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader()) {
                Column {
                    if (npOpen) Text("now", Modifier.testTag("now")) else MiniBar(p = playback, onExpand = { npOpen = true })
                }
            }
        }
        rule.onNodeWithTag(MINI_BAR_PLAY_ID).performClick()
        await("paused") { playback.now?.playing == false }
        rule.onNodeWithTag(MINI_BAR_PLAY_ID).performClick()
        await("playing") { playback.now?.playing == true }
        rule.onNodeWithTag(MINI_BAR_ID).performClick()
        rule.onNodeWithTag("now").assertExists()
    }
}
