package com.talsatix.desktop.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.homeGreeting
import com.talsatix.app.player.LocalRecordSlot
import com.talsatix.app.player.LocalRecordingPillAction
import com.talsatix.app.player.LocalRingSpectrum
import com.talsatix.app.player.LocalVolumeControl
import com.talsatix.app.player.NowShare
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.player.VolumeControl
import com.talsatix.app.rating.LocalSongRating
import com.talsatix.app.rating.SongRatingController
import com.talsatix.app.rating.SongRatingUi
import com.talsatix.app.station.OpenHost
import com.talsatix.app.station.rememberOpeningFeedback
import com.talsatix.app.ui.LocalItemMenu
import com.talsatix.app.ui.LocalLibraryController
import com.talsatix.app.ui.LocalStationBadges
import com.talsatix.app.ui.StationBadge
import com.talsatix.app.ui.StationBadges
import com.talsatix.app.ui.rememberFrameNav
import com.talsatix.app.ui.rememberItemMenuHost
import com.talsatix.desktop.download.DesktopDownloadSlots
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecordSlot
import com.talsatix.desktop.record.DesktopRecordingPillAction
import com.talsatix.desktop.record.RecordingPlayback
import com.talsatix.desktop.record.StationBadgeSource
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.firstName
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.nav.desktopTabs
import com.talsatix.shared.player.RingSpectrum
import com.talsatix.shared.player.usableChapters
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.store.AccountId
import com.talsatix.ui.platform.OcBackHandler
import com.talsatix.ui.strings.OcStr
import kotlinx.coroutines.delay

private val DesktopTopBarHeight = 48.dp
private val PhoneColumnMax = 480.dp
const val SHELL_COLUMN_ID = "desktop.shell.column"
const val NOW_PLAYING_ID = "desktop.shell.nowplaying"

/** Upper width bound, in dp, of the centered frame in wide mode. */
const val WIDE_FRAME_MAX_DP = 1688
const val WIDE_FRAME_ID = "shell.wide.frame"

/** Id of the shell's notice line. */
const val NOW_NOTICE_ID = "desktop.shell.nownotice"

/**
 * The desktop shell: owns the navigation frame, the player state and the shared
 * composition locals, and draws the hosted [screens] inside them.
 */
@Composable
fun DesktopShell(
    home: DesktopHome,
    playback: DesktopPlayback,
    lib: DesktopLibrary? = null,
    you: DesktopYou? = null,
    downloads: DesktopDownloads? = null,
    podcast: DesktopPodcast? = null,
    /** A new positive value opens the library's podcasts. */
    openLatest: Int = 0,
    /** A new positive value closes the player and opens the You tab. */
    openYou: Int = 0,
    /** A new positive value closes the player and opens the library's recordings. */
    openRecordings: Int = 0,
    recordings: RecordingPlayback? = null,
    record: RecordFlow? = null,
    screens: DesktopScreens = remember(home, lib, you, downloads, podcast, record) {
        // The default screen set is rebuilt whenever any of its sources changes.
        CatalogScreens(home, lib, you, downloads, podcast, record)
    },
    header: (@Composable () -> Unit)? = {},
    spectrum: RingSpectrum? = null,
    volume: VolumeControl? = null,
    shortcuts: ShortcutsHandle? = null,
    history: DesktopHistory? = null,
    ratings: SongRatingController? = null,
    signIn: () -> Unit = remember { {} },
    wide: Boolean = false,
) {
    LaunchedEffect(Unit) { home.catalog.open() }

    // Transient notice line; it clears itself after four seconds.
    var notice by remember { mutableStateOf<OcStr?>(null) }
    // Keyed on the notice itself, so a different notice cancels the pending delay and gets a full
    // four seconds. Setting it to null ends the coroutine without waiting.
    LaunchedEffect(notice) {
        if (notice != null) { delay(4_000); notice = null }
    }

    val host = remember(playback) {
        OpenHost(
            playback::nowItem,
            { item -> playback.play(item) },
            {},
            { message -> notice = message },
            { if (playback.now?.playing != true) playback.toggle() },
        )
    }
    val detailSlots = remember(shortcuts, playback, downloads, podcast) {
        DesktopDetailSlots(
            { message -> notice = message },
            shortcuts?.clipboard?.let { cb -> { url: String -> copyLink(cb, url) } },
            playback.showPrefs,
            downloads?.let { DesktopDownloadSlots(it) { message -> notice = message } },
            podcast,
            { playback.sound?.advanced },
        )
    }
    val nowShare = remember(detailSlots) {
        // There is no now-playing share without a share slot.
        detailSlots.share?.let { send -> NowShare(::nowShareText) { item, station -> shareNow(send, item, station) } }
    }
    val frame = rememberFrameNav { prior -> historyNav(history, prior) }
    if (history != null) {
        // This effect is only in composition while a history is given. Dropping the history
        // disposes it.
        DisposableEffect(frame, history) { historyEffect(history, frame) }
    }
    // Bumped to move keyboard focus into the search field.
    var searchFocus by remember { mutableIntStateOf(0) }
    var npOpen by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<PlayerSheet?>(null) }
    val opener = home.opener
    val feedback = rememberOpeningFeedback(opener, playback.now, { playback.stop() })
    val opening = feedback.opening
    val openPhase = feedback.phase
    val playing = feedback.shown
    val provisional = feedback.provisional
    val stopOpening = feedback.stop
    // Nothing to show any more: close the full player and its sheet.
    LaunchedEffect(playing == null) {
        if (playing == null) { npOpen = false; sheet = null }
    }
    // Skip points of the recording that is playing.
    var gaps by remember { mutableStateOf<List<Long>>(emptyList()) }
    // A playing recording brings its own chapters and gaps; anything else clears them.
    LaunchedEffect(playing?.mediaId) {
        val id = playing?.mediaId
        // Only ids with the "recording:" prefix load local chapters and gaps, and only when a
        // recording source is given. Any other id, or no item, clears both so stale skip points
        // never carry over.
        if (id != null && id.startsWith("recording:") && recordings != null) {
            recordings.info(id) { info ->
                home.nowInfo.localChapters = info.chapters
                gaps = info.gaps
            }
        } else {
            home.nowInfo.localChapters = null
            gaps = emptyList()
        }
    }
    val parts = remember(home, playback, lib) {
        PlayerParts(
            playback.skip,
            playback.sleep,
            playback.sound,
            home.jumpBack,
            home.nowInfo,
            home.book,
            home.transcripts,
            lib?.library,
            lib?.saved,
            null,
            playback.monotonicMs,
        )
    }
    var keysOpen by remember { mutableStateOf(false) }
    if (shortcuts != null) {
        val runner = remember(playback, home, lib, shortcuts) {
            ShortcutRunner(
                playback,
                { usableChapters(home.nowInfo.chapterList(), playback.now?.durationMs) },
                home.jumpBack,
                { lib?.saved },
                shortcuts.clipboard,
                { shortcuts.textFocus.active },
                { message -> notice = message },
                { keysOpen = true },
            )
        }
        // When the runner is rebuilt, the old one is detached before the new one is attached, so
        // the shortcuts never drive two runners at once.
        DisposableEffect(runner) {
            shortcuts.attach(runner)
            onDispose { shortcuts.detach(runner) }
        }
    }
    // Only a signed-in session yields an account here. A device session counts as no account for
    // library and podcast refreshes.
    val account = (you?.app?.auth?.ui?.session as? SessionState.SignedIn)?.account?.account
    // The account whose last playback is restored: the signed-in one, or the device's own.
    val restoreAccount = when (val s = you?.app?.auth?.ui?.session) {
        is SessionState.SignedIn -> s.account.account
        is SessionState.Device -> AccountId.DEVICE
        else -> null
    }
    // A null account, meaning no session yet, skips the restore. Each change of account restores
    // that account's last playback.
    LaunchedEffect(restoreAccount) {
        if (restoreAccount != null) playback.restoreLast(restoreAccount)
    }
    // This also runs on first composition, so the library and podcasts refresh once at start even
    // without a sign-in.
    LaunchedEffect(lib, account) {
        lib?.accountChanged()
        podcast?.accountChanged()
    }
    // These requests act only when the value changes to a positive one. The default 0 never acts,
    // and passing the same value again does not repeat the action.
    LaunchedEffect(openLatest) {
        if (openLatest > 0 && lib != null) { lib.library.showPodcasts(); frame.tap(Tab.LIBRARY) }
    }
    LaunchedEffect(openYou) {
        if (openYou > 0) { npOpen = false; sheet = null; frame.tap(Tab.YOU) }
    }
    LaunchedEffect(openRecordings) {
        // The recordings view needs both the library and the record flow. Without either, the
        // request is ignored and the player stays open.
        if (openRecordings > 0 && lib != null && record != null) {
            npOpen = false; sheet = null
            lib.library.showRecordings()
            frame.tap(Tab.LIBRARY)
        }
    }
    podcast?.let {
        NotifyOffer(it.notify)
    }

    val push = remember(home, host, screens, frame) {
        { p: Screen -> pushScreen(home, host, screens, frame, p) }
    }
    // Without a browse history only the frame goes back; with one, either may.
    if (history == null) {
        OcBackHandler(frame.canGoBack) { frame.back() }
    } else {
        // A single handler covers both. It is enabled when either can go back, and it defers to
        // the history's own back action.
        OcBackHandler(history.canGoBack || frame.canGoBack, history.backAction)
    }

    val current = frame.nav.current
    val me = (you?.app?.auth?.ui?.session as? SessionState.SignedIn)?.account
    // Greets by first name, else by the trimmed user name when it is not blank.
    val greeting = homeGreeting(firstName(me?.displayName) ?: me?.username?.trim()?.takeIf { it.isNotEmpty() })
    // Only tabs whose root screen the hosted screens can show appear in the bar.
    val tabs = desktopTabs.filter { screens.hosts(Screen.Root(it)) }

    val openStation = remember(home, host) {
        { fq: String, station: CatalogStation -> openStationAction(home, host, fq, station) }
    }
    val canOpen: (Screen) -> Boolean = screens::hosts
    var searchScope by remember { mutableStateOf(SearchTab.ALL) }
    val openSearch = { openSearchAction(frame, searchScope, searchFocus) }
    val openSearchIn = { scope: SearchTab -> openSearchInAction(frame, searchScope, searchFocus, scope) }
    var moreOpen by remember { mutableStateOf(false) }
    val recordSlot = remember(record) { record?.let { DesktopRecordSlot(it) } }
    // Without a record flow, every station gets StationBadge.NONE.
    val stationBadges = remember(record) { record?.let { StationBadgeSource(it.controller) } ?: StationBadges { StationBadge.NONE } }
    val pillAction = remember(record) { record?.let { DesktopRecordingPillAction(it) } }
    val itemMenuHost = rememberItemMenuHost(
        lib?.library,
        detailSlots,
        { item, where, onDone -> playback.enqueue(item, where, onDone) },
    )
    val ratingUi = remember(ratings, signIn) { ratings?.let { SongRatingUi(it, signIn) } }

    CompositionLocalProvider(
        LocalSongRating provides ratingUi,
        LocalItemMenu provides itemMenuHost.opener,
        LocalLibraryController provides lib?.library,
        LocalRingSpectrum provides spectrum,
        LocalVolumeControl provides volume,
        LocalRecordSlot provides recordSlot,
        LocalRecordingPillAction provides pillAction,
        LocalStationBadges provides stationBadges,
    ) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().height(DesktopTopBarHeight)) {
                tabBar(
                    selected = current.tab,
                    tabs = tabs,
                    searchScope = searchScope,
                    authHeader = null,
                    onTap = { frame.tap(it) },
                    onSearch = openSearch,
                    onSearchTo = openSearchIn,
                    moreOpen = moreOpen,
                    onOpenMore = { moreOpen = true },
                    onCloseMore = { moreOpen = false },
                )
            }
            header?.invoke()

            notice?.let { message ->
                BasicText(
                    text = message.plain,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(NOW_NOTICE_ID)
                        .clickable { notice = null }
                        .padding(horizontal = 38.dp, vertical = 6.dp),
                )
            }

            // The hosted screen sits in a centered column, wider in wide mode.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .widthIn(max = if (wide) WIDE_FRAME_MAX_DP.dp else PhoneColumnMax)
                        .testTag(if (wide) WIDE_FRAME_ID else SHELL_COLUMN_ID),
                ) {
                    screens.Content(current)
                }
            }
        }
    }
}
