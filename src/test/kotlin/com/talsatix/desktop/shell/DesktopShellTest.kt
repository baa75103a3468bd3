/*
 * Runs DesktopShell under a Compose test rule, as the main window lays it out, over a real
 * DesktopApp, DesktopPlayback playing into NullOutputs and a StubServer serving one podcast with
 * two episodes and one station. The fields wire playback to a main executor named test-main, a
 * store lane and a timer, and tearDown stops all of them. shell() sets the content with optional
 * record, volume, ratings, podcast, video and chrome pieces, so each test switches on only what it
 * checks. Tests start playback first, then drive the UI through test tags, texts and
 * ShortcutsHandle, and await waits for the condition and then for Compose to settle.
 */
package com.talsatix.desktop.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.talsatix.app.detail.clockText
import com.talsatix.app.direct
import com.talsatix.app.player.MINI_BAR_ID
import com.talsatix.app.player.MINI_BAR_PLAY_ID
import com.talsatix.app.player.NOW_CLOSE_ID
import com.talsatix.app.player.NOW_LIKE_ID
import com.talsatix.app.player.NOW_MUTE_ID
import com.talsatix.app.player.NOW_PLAY_ID
import com.talsatix.app.player.NOW_RECORD_ID
import com.talsatix.app.player.NOW_RING_ID
import com.talsatix.app.player.NOW_TITLE_ID
import com.talsatix.app.player.NOW_VIDEO_ID
import com.talsatix.app.player.NOW_VOLUME_ID
import com.talsatix.app.player.VideoPresentation
import com.talsatix.app.player.VideoSessionHost
import com.talsatix.app.player.VolumeControl
import com.talsatix.app.rating.SongRatingController
import com.talsatix.app.ui.SHEET_CLOSE_ID
import com.talsatix.app.ui.TAB_MORE_ID
import com.talsatix.app.ui.TOP_BAR_TITLE_ID
import com.talsatix.app.ui.moreRowTestId
import com.talsatix.app.ui.stationBadgeTestId
import com.talsatix.app.ui.tabTestId
import com.talsatix.desktop.DesktopOcBack
import com.talsatix.desktop.DesktopUi
import com.talsatix.desktop.audio.AudioTestMedia
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.desktop.audio.spectrum.PcmSpectrum
import com.talsatix.desktop.audio.volumeGain
import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.desktopArtworkLoader
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.download.buildDesktopPodcast
import com.talsatix.desktop.notify.NoNotifier
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.VolumePrefs
import com.talsatix.desktop.platform.WindowPrefs
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.RecordingDb
import com.talsatix.desktop.record.RecordingEngine
import com.talsatix.desktop.record.RecordingTerms
import com.talsatix.desktop.record.RecordingsController
import com.talsatix.desktop.record.Repeat
import com.talsatix.desktop.record.ui.GuideSource
import com.talsatix.desktop.record.ui.RecordEnv
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.record.ui.RecordStep
import com.talsatix.desktop.record.ui.RecordTestIds
import com.talsatix.desktop.record.ui.StationFacts
import com.talsatix.desktop.seal.MemoryKeySource
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.shell.chrome.CHROME_MODE_SWITCH
import com.talsatix.desktop.shell.chrome.ChromePlatform
import com.talsatix.desktop.shell.chrome.ModeSwitch
import com.talsatix.desktop.shell.chrome.WindowChrome
import com.talsatix.desktop.shell.chrome.chromeFlags
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.video.DesktopVideo
import com.talsatix.desktop.video.EmbedMode
import com.talsatix.desktop.video.LocalVideoEmbed
import com.talsatix.desktop.video.desktopVideoSession
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.RingSpectrum
import com.talsatix.shared.player.songart.SongArtFetcher
import com.talsatix.shared.station.StationGuide
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.InMemoryPlaybackStore
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.video.VideoResolver
import com.talsatix.shared.video.VideoState
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.ui.strings.DesktopOcStrings
import org.junit.After
import org.junit.Rule
import org.junit.Test
import javax.swing.SwingUtilities
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The shell as the window hosts it, over the real controllers, the server stand-in and a DesktopPlayback into NullOutputs. */
class DesktopShellTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * One podcast, long-wave, with two 90 s episodes: long-one has one chapter and the video id
     * long-video, two has chapters at 0 and 5000 ms and a quiet span from 1 to 8 seconds; one
     * station, night-fm, with a song title held for 600 s.
     */
    private val stub = StubServer(
        """{"podcasts": [{"slug": "long-wave", "id": "pod-long", "title": "Long Wave", "episodes": [{"id": "ep-long", "slug": "long-one", "title": "Long one", "seconds": 90, "chapters": [[0, "Opening"]], "video": "long-video"},
                {"id": "ep-two", "slug": "two", "title": "Part two", "seconds": 90, "chapters": [[0, "Hello"], [5000, "The weather"]], "silence": [[1, 8]]}]}],
            "stations": [{"id": "st-night", "slug": "night-fm", "name": "Night FM", "titles": ["Night Owls - Slow Song"], "titleSeconds": 600}]}""",
        origin = true,
    )
    private val dir = Files.createTempDirectory("shell")
    private val strings = DesktopOcStrings.load("en")
    /**
     * The opener always answers false, so no browser is opened.
     */
    private val app = DesktopApp(AppDirs(dir.resolve("data"), dir.resolve("cache"), dir.resolve("logs")), strings, "en", keySource = MemoryKeySource(), opener = { false })
    private val home = DesktopHome.live()
    private val lib = DesktopLibrary.live(app)
    /**
     * Named test-main so the isMainThread check in playbackOn tells this executor's thread apart.
     */
    private val main = Executors.newSingleThreadExecutor { Thread(it, "test-main") }
    private val storeLane = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val engine = DesktopAudioEngine(NullOutputs(true), log = {})
    private val store = InMemoryPlaybackStore()
    /**
     * AudioTestMedia.natives() runs before the first playback is built.
     */
    private val playback = run {
        AudioTestMedia.natives()
        playbackOn(engine)
    }

    /**
     * Shares `store` with any later playback, so a second instance reads the settings the first
     * one stored; song art waits are scheduled on `timer`, and the lambda returned cancels them.
     */
    private fun playbackOn(engine: DesktopAudioEngine) = DesktopPlayback(
        engine = engine, store = store, texts = PlayerTexts("r", "u", "e", "c"),
        onPlay = { _, _ -> }, mainExecutor = main, storeExecutor = storeLane,
        songArtFetcher = { onCover ->
            SongArtFetcher(DesktopHome.anonymousTransport("https://tunewell.example"), OcThreads.net, main, { ms, r ->
                timer.schedule(r, ms, TimeUnit.MILLISECONDS).let { f -> { f.cancel(false) } }
            }, onCover, {})
        },
        isMainThread = { Thread.currentThread().name == "test-main" }, onLine = {},
    )

    private val you = DesktopYou(app, lib.library, DesktopSkipSettings(playback.skip))
    private val back = DesktopOcBack()
    private val history = DesktopHistory()
    private val shortcuts = ShortcutsHandle(object : LinkClipboard { override fun copy(text: String) {} })

    @After
    fun tearDown() {
        // Closes playback before stopping its engine, then the server and the three executors.
        playback.close(); engine.stop(); stub.close(); main.shutdownNow(); storeLane.shutdownNow(); timer.shutdownNow()
    }

    /** The window's body: [chrome] above the shell, as Main lays them out. */
    private fun shell(
        wide: () -> Boolean = { false },
        record: RecordFlow? = null,
        spectrum: RingSpectrum? = null,
        volume: VolumeControl? = null,
        ratings: SongRatingController? = null,
        podcast: DesktopPodcast? = null,
        openLatest: () -> Int = { 0 },
        video: Pair<DesktopVideo, VideoResolver>? = null,
        chrome: @Composable () -> Unit = {},
    ) = rule.setContent {
        // The chrome sits above a Box taking the rest of the height, inside DesktopUi with this
        // test's strings and back handler.
        val body = @Composable {
            DesktopUi(strings, desktopArtworkLoader(), back) {
                Column {
                    chrome()
                    Box(Modifier.weight(1f)) {
                        DesktopShell(
                            home, playback, lib, you, record = record, spectrum = spectrum, volume = volume,
                            shortcuts = shortcuts, history = history, ratings = ratings, wide = wide(), podcast = podcast, openLatest = openLatest(),
                        )
                    }
                }
            }
        }
        // As Main hosts the window's body: the video session and the resolver, the embed of the window.
        if (video == null) body() else VideoSessionHost(video.first.session, video.second, false) {
            CompositionLocalProvider(LocalVideoEmbed provides video.first.embed, content = body)
        }
    }

    /**
     * Builds an item for an episode of Long Wave whose audio the StubServer serves from the slug's
     * wav path.
     */
    private fun episode(id: String, slug: String, title: String) = PlayableItem(
        "podcast_episode:$id", PlayableKind.PODCAST_EPISODE, title, "Long Wave",
        AudioTestMedia.url("${stub.base}/castsite.example/media/long-wave/$slug.wav"), ref = PlayRef(RecordKind.EPISODE, id, "pod-long"),
    )

    /**
     * Waits until more than 200 ms have played, so position and playing state are settled before
     * the UI is checked.
     */
    private fun playEpisode(vararg next: PlayableItem) {
        playback.play(listOf(episode("ep-long", "long-one", "Long one")) + next, 0)
        await { playback.now?.playing == true && playback.positionMs() > 200 }
    }

    /** Plays the stand-in's ICY station until its song title shows. */
    private fun playStation() {
        val url = AudioTestMedia.url("${stub.base}/stream-origin.example/live/night-fm")
        playback.play(listOf(PlayableItem("radio:st-night", PlayableKind.RADIO, "Night FM", null, url, stationSlug = "night-fm")), 0)
        // Waits until the ICY song title has become the item's subtitle.
        await { playback.now?.playing == true && playback.now?.subtitle == "Night Owls - Slow Song" }
    }

    private fun await(ok: () -> Boolean) {
        awaitTrue(cond = ok)
        // Compose must also settle after the condition, so the tree shows the new state.
        rule.waitForIdle()
    }

    /**
     * A KeyDown event with optional Shift and Alt; codePoint carries the typed character where a
     * key has one.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun key(k: Key, shift: Boolean = false, alt: Boolean = false, codePoint: Int = 0) =
        KeyEvent(k, KeyEventType.KeyDown, codePoint = codePoint, isShiftPressed = shift, isAltPressed = alt)

    private fun tab(t: Tab) = rule.onNodeWithTag(tabTestId(t)).performClick()

    @Test
    fun tabsSwitchScreensAndMoreOpensWithItsRows() {
        shell()
        rule.onNodeWithTag("home").assertExists()
        tab(Tab.SEARCH)
        rule.onNodeWithTag("search").assertExists()
        tab(Tab.RADIO)
        rule.onNodeWithTag(TOP_BAR_TITLE_ID).assertTextEquals("Radio")
        rule.onNodeWithTag("browse.radio").assertExists()
        tab(Tab.PODCASTS)
        rule.onNodeWithTag("browse.podcasts").assertExists()
        tab(Tab.LIBRARY)
        rule.onNodeWithTag("library").assertExists()
        tab(Tab.YOU)
        rule.onNodeWithTag("you").assertExists()

        // More opens a sheet that lists these six rows.
        rule.onNodeWithTag(TAB_MORE_ID).performClick()
        for (row in listOf("surf", "collections", "genres", "charts", "help", "privacy")) rule.onNodeWithTag(moreRowTestId(row)).assertExists()
        rule.onNodeWithTag(moreRowTestId("genres")).performClick()
        // Choosing a row closes the sheet and shows that screen.
        rule.onNodeWithTag(moreRowTestId("surf")).assertDoesNotExist()
        rule.onNodeWithTag("browse.genres").assertExists()
    }

    @Test
    fun theNewEpisodeNoticesOpenShowsTheLatestEpisodes() {
        // The last Executor drops every task it is given, so no download runs.
        val downloads = DesktopDownloads({ app.store }, app::libraryAccount, dir.resolve("downloads"), storeLane, Executor { })
        val open = mutableIntStateOf(0)
        // The trailing lambda is empty; the poll is stopped in finally.
        val podcast = buildDesktopPodcast(app, lib, playback, downloads, showFetchOf(stub.transport()), { NoNotifier }, strings) {}
        app.store.putLibraryRow(app.libraryAccount(), LibraryList.SUBSCRIPTION, LibraryRow("pod-long", RecordKind.SHOW, "long-wave", "Long Wave"))
        try {
            shell(podcast = podcast, openLatest = { open.intValue })
            // Waits until the latest episodes of the subscribed show have loaded.
            await { lib.latest.rows().isNotEmpty() }
            open.intValue = 1 // as the notice's Open does through the window's hook
            rule.waitForIdle()
            rule.onNodeWithTag("library.latest.long-one").assertExists()
        } finally {
            podcast.poll.stop()
        }
    }

    @Test
    fun backAndForwardReplayTheNavigation() {
        // On the Linux platform Alt+Left and Alt+Right go back and forward, except while a text
        // field has focus.
        val input = HistoryInput(back, history, ChromePlatform.LINUX) { shortcuts.textFocus.active }
        shell()
        tab(Tab.SEARCH)
        tab(Tab.LIBRARY)
        rule.onNodeWithTag(TAB_MORE_ID).performClick()
        rule.onNodeWithTag(moreRowTestId("charts")).performClick()
        rule.onNodeWithTag("library").assertDoesNotExist()
        val backKey = key(Key.DirectionLeft, alt = true)
        // Three backs retrace charts, library, search and home in turn.
        assertTrue(input.onKey(backKey)); rule.waitForIdle()
        rule.onNodeWithTag("library").assertExists()
        assertTrue(input.onKey(backKey)); rule.waitForIdle()
        rule.onNodeWithTag("search").assertExists()
        assertTrue(input.onKey(backKey)); rule.waitForIdle()
        rule.onNodeWithTag("home").assertExists()
        // Forward returns to search.
        assertTrue(input.onKey(key(Key.DirectionRight, alt = true))); rule.waitForIdle()
        rule.onNodeWithTag("search").assertExists()
        // A fresh step drops what lay ahead.
        tab(Tab.RADIO)
        assertEquals(false, history.canGoForward)
    }

    @Test
    fun theMiniBarOpensNowPlayingAndBothPlayButtonsActOnThePlayer() {
        playEpisode()
        shell()
        // The mini bar's button pauses, then resumes.
        rule.onNodeWithTag(MINI_BAR_PLAY_ID).performClick()
        await { playback.now?.playing == false }
        rule.onNodeWithTag(MINI_BAR_PLAY_ID).performClick()
        await { playback.now?.playing == true }
        // A click on the mini bar opens Now Playing.
        rule.onNodeWithTag(MINI_BAR_ID).performClick()
        rule.onNodeWithTag(NOW_PLAYING_ID).assertExists()
        rule.onNodeWithTag(NOW_TITLE_ID).assertTextEquals("Long one")
        rule.onNodeWithTag(NOW_PLAY_ID).performClick()
        await { playback.now?.playing == false }
        rule.onNodeWithTag(NOW_CLOSE_ID).performClick()
        rule.onNodeWithTag(NOW_PLAYING_ID).assertDoesNotExist()
    }

    @Test
    fun theQueueSheetNamesItsItemsAndNowPlayingsChaptersFollowTheItemPlaying() {
        playEpisode(episode("ep-two", "two", "Part two"))
        shell()
        rule.onNodeWithTag(MINI_BAR_ID).performClick()
        // Now Playing follows the first item, whose only chapter is Opening.
        await { rule.waitForIdle(); home.nowInfo.chapterList().map { it.title } == listOf("Opening") }
        rule.onNodeWithText("Queue").performClick()
        // The sheet reads the queue's rows in the background.
        await { rule.onAllNodesWithText("Part two · Long Wave").fetchSemanticsNodes().isNotEmpty() }
        // Picking Part two from the queue makes its two chapters show.
        rule.onNodeWithText("Part two · Long Wave").performClick()
        await { rule.waitForIdle(); home.nowInfo.chapterList().map { it.title } == listOf("Hello", "The weather") }
    }

    @Test
    fun spaceJLBracketsAndQuestionMarkActThroughTheShortcutRunner() {
        playEpisode()
        shell()
        // Space pauses.
        assertTrue(shortcuts.onKey(key(Key.Spacebar)))
        await { playback.now?.playing == false }
        val at = playback.positionMs()
        // After L the position is at least 25 s past where it paused; J then brings it back into
        // the 10 s to 20 s window after it.
        assertTrue(shortcuts.onKey(key(Key.L)))
        await { playback.positionMs() >= at + 25_000 }
        assertTrue(shortcuts.onKey(key(Key.J)))
        await { playback.positionMs() in at + 10_000..at + 20_000 }
        // ] raises the speed to 1.25 and [ returns it to 1.
        assertTrue(shortcuts.onKey(key(Key.RightBracket)))
        await { playback.now?.speed == 1.25f }
        assertTrue(shortcuts.onKey(key(Key.LeftBracket)))
        await { playback.now?.speed == 1f }
        assertTrue(shortcuts.onKey(key(Key.Spacebar)))
        await { playback.now?.playing == true }
        // While a text field has focus the keys go to the field.
        shortcuts.textFocus.set(this, true)
        assertEquals(false, shortcuts.onKey(key(Key.Spacebar)))
        shortcuts.textFocus.set(this, false)

        // Shift with slash typing '?' opens the list of shortcuts, which names Play or pause.
        assertTrue(shortcuts.onKey(key(Key.Slash, shift = true, codePoint = '?'.code)))
        rule.waitForIdle()
        rule.onNodeWithText("Play or pause", substring = true).assertExists()
    }

    @Test
    fun upDownAndMSetTheDesktopVolumeThroughTheShortcutRunner() {
        val volume = DesktopVolume(VolumePrefs(level = 0.5f), {})
        shell(volume = volume)
        // From 0.5 one step up gives 0.51; two steps down give 0.49.
        assertTrue(shortcuts.onKey(key(Key.DirectionUp)))
        assertEquals(0.51f, volume.level, 0.001f)
        assertTrue(shortcuts.onKey(key(Key.DirectionDown)))
        assertTrue(shortcuts.onKey(key(Key.DirectionDown)))
        assertEquals(0.49f, volume.level, 0.001f)
        // M toggles mute on and off.
        assertTrue(shortcuts.onKey(key(Key.M)))
        assertEquals(true, volume.muted)
        assertTrue(shortcuts.onKey(key(Key.M)))
        assertEquals(false, volume.muted)
    }

    @Test
    fun theChromesModeSwitchTogglesTheShellBetweenCompactAndWide() {
        val prefs = AtomicReference(WindowPrefs.read(dir))
        // supported = false, and the last lambda runs each task at once on the calling thread.
        val mode = WindowModeState(prefs, dir, supported = false) { it.run() }
        mode.chooseWide(false)
        shell({ mode.wide }) {
            // The chrome carries a mode switch that flips between compact and wide.
            WindowChrome(chromeFlags(ChromePlatform.LINUX, false), {}, {}, modeSwitch = ModeSwitch(mode.wide) { mode.chooseWide(!mode.wide) })
        }
        // Compact shows the shell column, and the switch offers Wide window.
        rule.onNodeWithTag(SHELL_COLUMN_ID).assertExists()
        rule.onNodeWithContentDescription("Wide window").assertExists()
        rule.onNodeWithTag(CHROME_MODE_SWITCH).performClick()
        rule.onNodeWithTag(WIDE_FRAME_ID).assertExists()
        rule.onNodeWithTag(tabTestId(Tab.LIBRARY)).performClick()
        rule.onNodeWithTag("library").assertExists()
        // The choice of wide is written to the window prefs in `dir`.
        assertEquals(true, WindowPrefs.read(dir).wide)
        rule.onNodeWithContentDescription("Compact window").assertExists()
        rule.onNodeWithTag(CHROME_MODE_SWITCH).performClick()
        rule.onNodeWithTag(WIDE_FRAME_ID).assertDoesNotExist()
        // The library screen stays open across both switches.
        rule.onNodeWithTag("library").assertExists()
        assertEquals(false, mode.wide)
    }

    @Test
    fun nowPlayingsVolumeSliderAndMuteSetTheDesktopVolume() {
        val gains = mutableListOf<Float>()
        val volume = DesktopVolume(VolumePrefs(), { gains += it })
        playEpisode()
        shell(volume = volume)
        rule.onNodeWithTag(MINI_BAR_ID).performClick()
        // Sets the slider's progress to 0.5.
        rule.onNodeWithTag(NOW_VOLUME_ID).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        rule.waitForIdle()
        assertEquals(0.5f, volume.level, 0.01f)
        // Every level change is passed on as the gain from volumeGain.
        assertEquals(volumeGain(volume.level), gains.last())
        rule.onNodeWithTag(NOW_MUTE_ID).performClick()
        // Mute sends a gain of 0 and the button then reads Unmute.
        assertEquals(listOf(true, 0f), listOf(volume.muted, gains.last()))
        rule.onNodeWithText("Unmute").assertExists()
    }

    @Test
    fun theSpectrumRingRunsWhileTheAudioPlays() {
        playEpisode()
        shell(spectrum = PcmSpectrum(engine.tap))
        rule.onNodeWithTag(MINI_BAR_ID).performClick()
        rule.onNodeWithTag(NOW_RING_ID).assertExists()
        // The ring reads the engine tap while audio plays, giving one consumer.
        await { engine.tap.consumerCount == 1 }
        rule.onNodeWithTag(NOW_PLAY_ID).performClick()
        // Pausing drops the ring's consumer to zero.
        await { rule.waitForIdle(); engine.tap.consumerCount == 0 }
    }

    @Test
    fun theSongOnAirIsRatedFromNowPlaying() {
        val lane = Executors.newSingleThreadScheduledExecutor()
        // The fourth lambda runs each task on the calling thread.
        val ratings = SongRatingController({ AccountId("acct") }, { true }, app.signalTransport, lane, { it.run() }, { _, _ -> })
        playStation()
        shell(ratings = ratings)
        rule.onNodeWithTag(MINI_BAR_ID).performClick()
        // One like rates the song on air 1; a second like removes the rating.
        rule.onNodeWithTag(NOW_LIKE_ID).performClick()
        assertEquals(mapOf("Night Owls - Slow Song" to 1), ratings.ratings)
        rule.onNodeWithTag(NOW_LIKE_ID).performClick()
        assertEquals(emptyMap(), ratings.ratings)
        lane.shutdownNow()
    }

    @Test
    fun theSongCoverTheStandInServesShowsOnNowPlaying() {
        playStation()
        shell()
        rule.onNodeWithTag(MINI_BAR_ID).performClick()
        // The artwork tile inside Now Playing, found by the station's name.
        val tile = hasContentDescription("Night FM") and hasAnyAncestor(hasTestTag(NOW_PLAYING_ID))
        rule.onNode(tile, useUnmergedTree = true).assertExists()
        // The tile shows the station's first letter until the cover has loaded.
        await { rule.waitForIdle(); playback.now?.songArtwork != null && rule.onAllNodes(tile and hasAnyDescendant(hasText("N")), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun skipSilenceTurnedOnInTheShowSettingsSavesTimeAndIsKeptForTheNextStart() {
        // Subscribing puts Long Wave in the Library.
        app.store.putLibraryRow(app.libraryAccount(), LibraryList.SUBSCRIPTION, LibraryRow("pod-long", RecordKind.SHOW, "long-wave", "Long Wave"))
        shell(openLatest = { 1 })
        // The Library reads its rows in the background.
        await { rule.onAllNodesWithTag("library.show.pod-long").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("library.show.pod-long").performClick()
        await { rule.onAllNodesWithTag("show.settings").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("show.settings").performClick()
        // Turns skip silence on for Long Wave in its show settings.
        rule.onNodeWithTag("show.settings.skip_silence").performClick()
        // Part two is quiet from 1 s to 8 s.
        playback.play(listOf(episode("ep-two", "two", "Part two")), 0)
        // The quiet span of Part two is 7 s long, so more than 5 s of it get skipped.
        await { (playback.sound?.ui?.savedMs ?: 0) > 5_000 }
        val saved = playback.sound!!.ui.savedMs
        // The show settings show a time saved, matched only up to "0:0".
        rule.onNode(hasTestTag("show.settings.skip_silence") and hasText("Time saved: 0:0", substring = true)).assertExists()
        rule.onNodeWithTag(SHEET_CLOSE_ID).performClick()
        rule.onNodeWithTag(MINI_BAR_ID).performClick()
        rule.onNodeWithText("More options").performClick()
        // Now Playing's More options shows the same total as the sound state.
        rule.onNodeWithText("Time saved: " + clockText(saved)).assertExists()

        // A second start over the same store reads the setting back and applies it.
        val engine2 = DesktopAudioEngine(NullOutputs(true), log = {})
        val again = playbackOn(engine2)
        try {
            // Loading the stored sound settings turns skip silence back on, with at least the time
            // saved before.
            again.sound!!.load()
            awaitTrue { again.sound!!.ui.skipSilence && again.sound!!.ui.savedMs >= saved }
            again.play(listOf(episode("ep-two", "two", "Part two")), 0)
            // The new engine skips the silence as well.
            awaitTrue { engine2.savedMs() > 5_000 }
        } finally {
            again.close(); engine2.stop()
        }
    }

    @Test
    fun theRecordButtonOpensTheRecordSheetAndTheScheduledPillReopensIt() {
        val db = RecordingDb(dir.resolve("recordings.db"))
        // The getter returns "1" for every key, so the terms count as accepted; writes are
        // dropped.
        val terms = RecordingTerms({ "1" }, { _, _ -> })
        // The sheet starts at the clock's time on the five-minute grid, and shows an hour.
        val at = Instant.parse("2030-01-07T09:58:00Z").toEpochMilli()
        val controller = RecordingsController(db, RecordingEngine(AppDirs(dir, dir, dir), db, direct), terms, { "acct" }, direct, direct, clock = { at })
        // The guide answers at once with an empty guide, no opt-out and no refusal.
        val guide = GuideSource { _, done -> done(StationFacts(StationGuide.EMPTY, optOut = false, refusal = null, loaded = true)) }
        val flow = RecordFlow(controller, terms, { "acct" }, direct, direct, guide, null, null, RecordEnv({ ZoneId.of("UTC") }, { Locale.ENGLISH }, { at }))
        playStation()
        shell(record = flow)
        rule.onNodeWithTag(MINI_BAR_ID).performClick()
        rule.onNodeWithTag(NOW_RECORD_ID).performClick()
        // Choosing every weekday stores Repeat.WEEKDAYS.
        rule.onNodeWithText("every weekday").performClick()
        rule.onNodeWithTag(RecordTestIds.SCHEDULE).performClick()
        rule.waitForIdle()
        val s = db.schedules("acct").single()
        assertEquals(listOf("night-fm", "UTC", "10:00", "11:00", "2030-01-07"), listOf(s.stationSlug, s.zone, s.startLocal, s.endLocal, s.firstDate))
        assertEquals(Repeat.WEEKDAYS, s.repeat)
        // The pill on Now Playing; the home page's rows of the station carry one too.
        rule.onNode(hasTestTag(stationBadgeTestId("night-fm")) and hasAnyAncestor(hasTestTag(NOW_PLAYING_ID))).assertTextEquals("Scheduled").performClick()
        rule.waitForIdle()
        assertTrue(flow.step is RecordStep.Sheet)
    }

    @Test
    fun anEpisodesVideoOpensFromNowPlayingInlineGoesFullScreenAndClosesAndASongWithoutOneOffersNone() {
        // The helper stand-in in the bundle folder, as DesktopVideoSessionTest sets it up, embedded in a window's canvas.
        val bundle = Files.createDirectories(dir.resolve("bundle"))
        Files.createSymbolicLink(bundle.resolve("talsatix-video"), Path.of("stubs/talsatix-video").toAbsolutePath())
        // Points the resources dir at the bundle so the helper is found there; the property is
        // cleared in finally.
        System.setProperty("compose.application.resources.dir", bundle.toString())
        val helperLog = bundle.resolve("talsatix-video.log")
        // The helper writes its commands to talsatix-video.log, read here as lines.
        fun helper() = if (Files.exists(helperLog)) Files.readAllLines(helperLog) else emptyList()
        var canvas: ComposeWindow? = null
        // A visible 320 by 240 ComposeWindow serves as the canvas the helper embeds into.
        SwingUtilities.invokeAndWait { canvas = ComposeWindow().apply { setSize(320, 240); isVisible = true } }
        val site = object : SiteOpener {
            // Both open calls answer false, so no site or URL is opened.
            override fun open(path: String) = false

            override fun openUrl(url: String, external: Boolean) = false
        }
        val lookups = CopyOnWriteArrayList<String>()
        val video = desktopVideoSession(playback, site, { "en" }, { "Video" }, {}, { canvas })
        // Every lookup the resolver makes is logged into lookups.
        val resolver = VideoResolver(DesktopHome.anonymousTransport("https://tunewell.example"), OcThreads.net, OcThreads.main, System::currentTimeMillis) { lookups += it }
        try {
            playEpisode()
            shell(wide = { true }, video = video to resolver)
            rule.onNodeWithTag(MINI_BAR_ID).performClick()
            await { rule.onAllNodesWithTag(NOW_VIDEO_ID).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag(NOW_VIDEO_ID).performClick()
            // The helper is told to open the long-video page with lang=en.
            await { helper().any { it.startsWith("open ") && it.contains("/tunewell.example/video/long-video?lang=en") } }
            // The helper embeds into the canvas; Now Playing shows the stage inline, and the audio waits for the video.
            await { video.embed.mode == EmbedMode.EMBED && playback.now?.playing == false }
            val toggle = hasContentDescription("Wide window") and hasAnyAncestor(hasTestTag(NOW_PLAYING_ID))
            // Wide window inside Now Playing switches to full screen and disappears; Compact
            // window switches back.
            rule.onNode(toggle).performClick()
            assertTrue(VideoPresentation.full)
            rule.onNode(toggle).assertDoesNotExist()
            rule.onNodeWithContentDescription("Compact window").performClick()
            assertEquals(false, VideoPresentation.full)
            // Close is the button next to the toggle.
            rule.onNode(hasContentDescription("Close") and hasAnySibling(toggle)).performClick()
            // Closing sends the close command to the helper, and the audio plays again.
            await { helper().contains("""< {"cmd":"close"}""") && playback.now?.playing == true }
            assertEquals(VideoState.Closed, video.session.state)
            // The video button stays, so the video can be opened again.
            rule.onNodeWithTag(NOW_VIDEO_ID).assertExists()

            playStation()
            // The resolver looked up the station's song and found no video, so the button goes.
            await { lookups.any { it.contains("radio:st-night song=true found=false") } }
            rule.onNodeWithTag(NOW_VIDEO_ID).assertDoesNotExist()
        } finally {
            // The session is closed and the canvas disposed on the Swing thread.
            video.session.close()
            SwingUtilities.invokeAndWait { canvas?.dispose() }
            System.clearProperty("compose.application.resources.dir")
            // VideoPresentation keeps the full-screen flag outside any instance, so it is reset
            // for later tests.
            VideoPresentation.reset()
        }
    }
}
