package com.talsatix.desktop.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.homeGreeting
import com.talsatix.app.home.localGreetingInBar
import com.talsatix.app.player.CloseVia
import com.talsatix.app.player.LocalRecordSlot
import com.talsatix.app.player.LocalRecordingPillAction
import com.talsatix.app.player.LocalRingSpectrum
import com.talsatix.app.player.LocalVolumeControl
import com.talsatix.app.player.LocalWideVideo
import com.talsatix.app.player.MiniBar
import com.talsatix.app.player.NowLayout
import com.talsatix.app.player.NowPlayingScreen
import com.talsatix.app.player.NowShare
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.player.PlayerSheets
import com.talsatix.app.player.VideoPresentation
import com.talsatix.app.player.VolumeControl
import com.talsatix.app.player.localSeekGaps
import com.talsatix.app.player.nowShareUrl
import com.talsatix.app.rating.LocalSongRating
import com.talsatix.app.rating.SongRatingController
import com.talsatix.app.rating.SongRatingUi
import com.talsatix.app.station.OpenHost
import com.talsatix.app.station.OpeningFeedback
import com.talsatix.app.station.localStationOpen
import com.talsatix.app.station.rememberOpeningFeedback
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.FrameLayout
import com.talsatix.app.ui.FrameNav
import com.talsatix.app.ui.ItemMenuHost
import com.talsatix.app.ui.LocalCanOpen
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.LocalItemMenu
import com.talsatix.app.ui.LocalLibraryController
import com.talsatix.app.ui.LocalSoundController
import com.talsatix.app.ui.LocalStationBadges
import com.talsatix.app.ui.LocalWideInset
import com.talsatix.app.ui.NavRail
import com.talsatix.app.ui.StationBadge
import com.talsatix.app.ui.StationBadges
import com.talsatix.app.ui.TabBar
import com.talsatix.app.ui.TopBar
import com.talsatix.app.ui.desktopShelfStyle
import com.talsatix.app.ui.frameTitle
import com.talsatix.app.ui.localShelfStyle
import com.talsatix.app.ui.rememberFrameNav
import com.talsatix.app.ui.rememberItemMenuHost
import com.talsatix.app.ui.tabTapLeavesNowPlaying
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
import com.talsatix.desktop.video.DesktopVideoPanel
import com.talsatix.desktop.video.DesktopVideoStage
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.firstName
import com.talsatix.shared.layout.FrameChrome
import com.talsatix.shared.layout.NavChrome
import com.talsatix.shared.layout.PlayerChrome
import com.talsatix.shared.layout.VideoMode
import com.talsatix.shared.layout.frameChrome
import com.talsatix.shared.layout.layoutClass
import com.talsatix.shared.nav.NavState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.nav.desktopTabs
import com.talsatix.shared.nav.kindOf
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.player.RingSpectrum
import com.talsatix.shared.player.usableChapters
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.station.StationHint
import com.talsatix.shared.store.AccountId
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.OcBackHandler
import com.talsatix.ui.platform.localScreenWidthDp
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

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
    val notice = remember { mutableStateOf<OcStr?>(null) }
    // Keyed on the notice itself, so a different notice cancels the pending delay and gets a full
    // four seconds. Setting it to null ends the coroutine without waiting.
    LaunchedEffect(notice.value) {
        if (notice.value != null) { delay(4_000); notice.value = null }
    }

    val host = remember(playback) {
        OpenHost(
            playback::nowItem,
            { item -> playback.play(item) },
            {},
            { message -> notice.value = message },
            { if (playback.now?.playing != true) playback.toggle() },
        )
    }
    val detailSlots = remember(shortcuts, playback, downloads, podcast) {
        DesktopDetailSlots(
            { message -> notice.value = message },
            shortcuts?.clipboard?.let { cb -> { url: String -> copyLink(cb, url) } },
            playback.showPrefs,
            downloads?.let { DesktopDownloadSlots(it) { message -> notice.value = message } },
            podcast,
            { playback.sound?.advanced },
        )
    }
    val nowShare = remember(detailSlots) {
        // There is no now-playing share without a share slot.
        detailSlots.share?.let { send -> NowShare(nowShareRef) { item, station -> shareNowPlaying(send, item, station) } }
    }
    val frame = rememberFrameNav { next -> recordNav(history, next) }
    if (history != null) {
        // This effect is only in composition while a history is given. Dropping the history
        // disposes it.
        DisposableEffect(frame, history) { attachHistory(history, frame) }
    }
    // Bumped to move keyboard focus into the search field.
    val searchFocus = remember { mutableIntStateOf(0) }
    val npOpen = remember { mutableStateOf(false) }
    val sheet = remember { mutableStateOf<PlayerSheet?>(null) }
    val opener = home.opener
    val feedback = rememberOpeningFeedback(opener, playback.now, { playback.stop() })
    val opening = feedback.opening
    val openPhase = feedback.phase
    val playing = feedback.shown
    val provisional = feedback.provisional
    val stopOpening = feedback.stop
    // Nothing to show any more: close the full player and its sheet.
    LaunchedEffect(playing == null) {
        if (playing == null) { npOpen.value = false; sheet.value = null }
    }
    // Skip points of the recording that is playing.
    val gaps = remember { mutableStateOf<List<Long>?>(emptyList()) }
    // A playing recording brings its own chapters and gaps; anything else clears them.
    LaunchedEffect(playing?.mediaId) {
        val id = playing?.mediaId
        // Only ids with the "recording:" prefix load local chapters and gaps, and only when a
        // recording source is given. Any other id, or no item, clears both so stale skip points
        // never carry over.
        if (id != null && id.startsWith("recording:") && recordings != null) {
            recordings.info(id) { info ->
                home.nowInfo.localChapters = info.chapters
                gaps.value = info.gaps
            }
        } else {
            home.nowInfo.localChapters = null
            gaps.value = emptyList()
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
    val keysOpen = remember { mutableStateOf(false) }
    if (shortcuts != null) {
        val runner = remember(playback, home, lib, shortcuts, volume) {
            ShortcutRunner(
                playback,
                { usableChapters(home.nowInfo.chapterList(), playback.now?.durationMs) },
                home.jumpBack,
                { lib?.saved },
                shortcuts.clipboard,
                { shortcuts.textFocus.active },
                { message -> notice.value = message },
                { keysOpen.value = true },
                volume,
            )
        }
        // When the runner is rebuilt, the old one is detached before the new one is attached, so
        // the shortcuts never drive two runners at once.
        DisposableEffect(runner) {
            bindShortcuts(shortcuts, runner)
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
        if (openYou > 0) { npOpen.value = false; sheet.value = null; frame.tap(Tab.YOU) }
    }
    LaunchedEffect(openRecordings) {
        // The recordings view needs both the library and the record flow. Without either, the
        // request is ignored and the player stays open.
        if (openRecordings > 0 && lib != null && record != null) {
            npOpen.value = false; sheet.value = null
            lib.library.showRecordings()
            frame.tap(Tab.LIBRARY)
        }
    }
    podcast?.let {
        NotifyOffer(it.notify)
    }

    val push = remember(home, host, screens, frame) {
        { p: Screen -> openScreen(home, host, screens, frame, p) }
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
        { fq: String, station: CatalogStation? -> openStation(home, host, fq, station) }
    }
    val canOpen: (Screen) -> Boolean = screens::hosts
    val searchScope = remember { mutableStateOf(SearchTab.ALL) }
    val openSearch = { focusSearch(frame, searchScope, searchFocus) }
    val openSearchIn = { scope: SearchTab -> focusSearchIn(frame, searchScope, searchFocus, scope) }
    val moreOpen = remember { mutableStateOf(false) }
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
        LocalSoundController provides playback.sound,
        LocalRingSpectrum provides spectrum,
        LocalVolumeControl provides volume,
        LocalRecordSlot provides recordSlot,
        LocalRecordingPillAction provides pillAction,
        LocalStationBadges provides stationBadges,
    ) {
        // The full layout: the compact column or the wide frame, the player and the overlays.
        shellContent(
            itemMenuHost, detailSlots, record, sheet, moreOpen, keysOpen, wide, current,
            playing, home, playback, recordings, frame, canOpen, npOpen, gaps, feedback, parts, push,
            opening, openPhase, provisional, stopOpening, nowShare, header ?: {}, greeting, history, screens,
            lib, openSearch, openStation, openSearchIn, searchFocus, searchScope, notice, tabs, account, you,
        )
    }
}

/**
 * The Now Playing screen for [shownNow]. Its handlers write back into the shell's
 * [sheet] and [npOpen] state or push screens through [push].
 */
@Composable
private fun NowPlayingContent(
    shownNow: NowState,
    home: DesktopHome,
    feedback: OpeningFeedback,
    playback: DesktopPlayback,
    parts: PlayerParts,
    push: (Screen) -> Unit,
    opening: Opening?,
    openPhase: OpenPhase?,
    provisional: Boolean,
    stopOpening: () -> Unit,
    nowShare: NowShare?,
    layout: NowLayout,
    h: Float,
    sheet: MutableState<PlayerSheet?>,
    peaks: MutableState<FloatArray?>,
    npOpen: MutableState<Boolean>,
) {
    // chapterActive is true exactly while a sheet is set, so writing null to sheet clears it. Any
    // seek activity marks npOpen true. peaks is read on each composition, so new peaks recompose
    // the screen.
    NowPlayingScreen(
        playback = playback,
        parts = parts,
        playing = shownNow,
        app = home.nowInfo,
        chapterActive = sheet.value != null,
        onGoTo = { target -> goToTarget(push, npOpen, sheet, target) },
        onOpenStation = { slug, hint -> pushStation(push, slug, hint) },
        onClose = { via -> closePlayer(npOpen, via) },
        onChapterSheet = { s -> showSheet(sheet, s) },
        opening = opening,
        retryPhase = openPhase,
        provisional = provisional,
        onRetry = feedback.retry,
        onStopOpening = stopOpening,
        share = nowShare,
        useChapterImage = true,
        showBackdrop = true,
        chromeExpanded = false,
        peaks = peaks.value,
        layout = layout,
        onSeekActivity = { npOpen.value = true },
        canvasHeight = h,
    )
}

/**
 * The Now Playing slot: while something is [playing], shows [NowPlayingContent] with the
 * current seek gaps provided; otherwise renders nothing.
 */
@Composable
private fun PlayerContent(
    playing: NowState?,
    gaps: MutableState<List<Long>?>,
    home: DesktopHome,
    feedback: OpeningFeedback,
    playback: DesktopPlayback,
    parts: PlayerParts,
    push: (Screen) -> Unit,
    opening: Opening?,
    openPhase: OpenPhase?,
    provisional: Boolean,
    stopOpening: () -> Unit,
    nowShare: NowShare?,
    sheet: MutableState<PlayerSheet?>,
    peaks: MutableState<FloatArray?>,
    npOpen: MutableState<Boolean>,
    layout: NowLayout,
    h: Float,
) {
    // With nothing playing the slot composes empty and leaves sheet, peaks and npOpen untouched.
    if (playing != null) {
        // Reading gaps.value here makes this slot recompose when the gaps change. A null value is
        // provided as is, and only NowPlayingContent and its children see it.
        CompositionLocalProvider(localSeekGaps provides gaps.value) {
            // Arguments are positional, and layout and h come before the three state holders, so
            // keep this order in step with NowPlayingContent's parameter list.
            NowPlayingContent(playing, home, feedback, playback, parts, push,
                opening, openPhase, provisional, stopOpening, nowShare, layout, h,
                sheet, peaks, npOpen)
        }
    }
}

/** A tab tapped in the nav goes to the frame. */
private fun onTabTap(frame: FrameNav, tab: Tab) {
    frame.tap(tab)
}

/**
 * The content stack slot: renders [screen] through [DesktopScreens.Content].
 */
@Composable
private fun ColumnScope.ScreenContent(
    screens: DesktopScreens,
    push: (Screen) -> Unit,
    openSearch: () -> Unit,
    openSearchIn: (SearchTab) -> Unit,
    frame: FrameNav,
    history: DesktopHistory?,
    searchFocus: MutableIntState,
    searchScope: MutableState<SearchTab>,
    npOpen: MutableState<Boolean>,
    screen: Screen,
    @Suppress("UNUSED_PARAMETER") searchBumpPlaceholder: String,
) {
    // Pure delegation to [DesktopScreens]; the shell passes its cross-cutting handlers in the context.
    screens.Content(
        screen,
        ScreenCtx(
            push,
            searchFocus.intValue,
            // Fill the column's remaining height.
            Modifier.weight(1f),
            openSearch,
            searchScope.value,
            openSearchIn,
            { tab -> onTabTap(frame, tab) },
            // Back goes through the history when there is one, else straight to the frame.
            {
                if (history == null) {
                    frame.back()
                } else {
                    history.backAction()
                }
            },
            { npOpen.value = true },
        )
    )
}

/**
 * Renders the frame's entries, each through [shellEntryContent] with the shell's
 * navigation, search and now-playing state.
 */
@Composable
private fun ColumnScope.shellEntries(
    frame: FrameNav,
    screens: DesktopScreens,
    push: (Screen) -> Unit,
    openSearch: () -> Unit,
    openSearchIn: (SearchTab) -> Unit,
    history: DesktopHistory?,
    searchFocus: MutableIntState,
    searchScope: MutableState<SearchTab>,
    npOpen: MutableState<Boolean>,
) {
    frame.Entry { screen, Label ->
        ScreenContent(
            screens, push, openSearch, openSearchIn, frame, history,
            searchFocus, searchScope, npOpen, screen, Label,
        )
    }
}

/**
 * The column content of the desktop shell: the header, the top bar (except on Surf), the
 * frame's entries under the desktop composition-local overrides, and the pending notice.
 */
@Composable
private fun ColumnScope.desktopColumn(
    header: @Composable () -> Unit,
    current: Screen,
    greeting: String,
    frame: FrameNav,
    history: DesktopHistory?,
    screens: DesktopScreens,
    lib: DesktopLibrary?,
    openSearch: () -> Unit,
    canOpen: (Screen) -> Boolean,
    openStation: (String, CatalogStation?) -> Unit,
    detailSlots: DesktopDetailSlots,
    chrome: FrameChrome?,
    columnWidthDp: Int,
    push: (Screen) -> Unit,
    openSearchIn: (SearchTab) -> Unit,
    searchFocus: MutableIntState,
    searchScope: MutableState<SearchTab>,
    npOpen: MutableState<Boolean>,
    notice: MutableState<OcStr?>,
) {
    header()
    // Surf gets no top bar, so its entries start right under the header.
    val onSurf = current == Screen.Surf
    if (!onSurf) {
        // The Waves root shows the greeting instead of the frame title, which matches
        // localGreetingInBar being true below.
        val title =
            if (current == Screen.Root(Tab.WAVES)) greeting else frameTitle(frame).text
        // The bar draws its own back button only when no DesktopHistory is given and the frame has
        // an entry below the current one.
        val canBack = history == null && frame.nav.depth > 1
        // There is no search button when the shell does not host the search root, or when search
        // is already showing.
        val showSearch = screens.hosts(Screen.Root(Tab.SEARCH))
            && current != Screen.Root(Tab.SEARCH)
        // Only the library root shows the syncing state in the bar.
        val barSyncing =
            current == Screen.Root(Tab.LIBRARY) && lib?.library?.syncing == true
        // The action registered for the current entry, if any.
        val barAction = frame.barActions[frame.nav.currentKey]
        // Downloads, add and settings have no use on desktop, so they stay off or do nothing.
        TopBar(
            title = title,
            back = canBack,
            search = showSearch,
            downloads = false,
            onBack = remember(frame) { { frame.back() } },
            onSearch = openSearch,
            onDownloads = {},
            onAdd = {},
            syncing = barSyncing,
            onSettings = null,
            barAction = barAction,
            height = DesktopTopBarHeight,
        )
    }
    // These overrides reach only the entries; the top bar and the notice are outside them.
    CompositionLocalProvider(
        LocalCanOpen provides canOpen,
        localStationOpen provides openStation,
        LocalDetailSlots provides detailSlots,
        localGreetingInBar provides true,
        // Without a tab bar the bodies keep the current screen width; otherwise they get the column's.
        localScreenWidthDp provides (
            if (chrome != null && chrome.nav != NavChrome.TAB_BAR) localScreenWidthDp.current
            else columnWidthDp),
        localShelfStyle provides desktopShelfStyle,
        LocalWideInset provides desktopWideInset(),
    ) {
        shellEntries(
            frame, screens, push, openSearch, openSearchIn, history,
            searchFocus, searchScope, npOpen,
        )
    }
    // The pending notice, if any, as a quiet line below the entries.
    readNotice(notice)?.let { n ->
        val s = ocString(n)
        Text(
            text = s,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        )
    }
}

/**
 * Frame-local tab tap: tapping SEARCH resets the search scope to all before the frame switches tabs.
 */
private fun tapFrameTab(
    frame: FrameNav,
    searchScope: MutableState<SearchTab>,
    tab: Tab,
) {
    // The scope is reset before the tab switches, so the search screen always opens on ALL.
    if (tab == Tab.SEARCH) writeSearchScope(searchScope, SearchTab.ALL)
    frame.tap(tab)
}

/** Rail tab tap: closes the now-playing column when the tap should leave it, then switches tabs. */
private fun tapNavTab(
    onTab: (Tab) -> Unit,
    npOpen: MutableState<Boolean>,
    t: Tab,
) {
    // Now-playing is closed before onTab runs, so the new tab never opens behind it.
    if (tabTapLeavesNowPlaying(readNpOpen(npOpen))) writeNpOpen(npOpen, false)
    onTab(t)
}

/**
 * Shows the rail for the frame's current tab; tab taps go through tapNavTab, and the more action
 * only sets moreOpen to true.
 */
@Composable
private fun navRailSection(
    frame: FrameNav,
    onTab: (Tab) -> Unit,
    tabs: List<Tab>,
    npOpen: MutableState<Boolean>,
    moreOpen: MutableState<Boolean>,
    labels: Boolean,
) {
    val tab = frame.nav.tab
    // The lambda is rebuilt only when onTab changes. npOpen is read at tap time, so its value is
    // never stale.
    val onTabTap = remember(onTab) { { Tab: Tab -> tapNavTab(onTab, npOpen, Tab) } }
    val onMore = remember { { writeMoreOpen(moreOpen, true) } }
    NavRail(tab, onTabTap, onMore, labels, tabs)
}

/** The now-playing screen laid out as a pane of height [h]. */
@Composable
private fun nowPlayingPane(nowScreen: @Composable (NowLayout, Float?) -> Unit, h: Float) = nowScreen(NowLayout.PANE, h)

/** The now-playing screen in its wide layout at the window's height. */
@Composable
private fun widePlayingPane(nowScreen: @Composable (NowLayout, Float?) -> Unit, windowHeightDp: Float) = nowScreen(NowLayout.WIDE, windowHeightDp)

private fun readNotice(notice: MutableState<OcStr?>): OcStr? = notice.value
private fun writeSearchScope(searchScope: MutableState<SearchTab>, scope: SearchTab) { searchScope.value = scope }
private fun readNpOpen(npOpen: MutableState<Boolean>): Boolean = npOpen.value
private fun writeNpOpen(npOpen: MutableState<Boolean>, open: Boolean) { npOpen.value = open }
private fun writeMoreOpen(moreOpen: MutableState<Boolean>, open: Boolean) { moreOpen.value = open }

// The player sheets over Now Playing; leaving for a target or the bookmarks closes them first.
@Composable
private fun desktopShellDetailContent(
    playback: DesktopPlayback?,
    parts: PlayerParts,
    push: (Screen) -> Unit,
    lib: DesktopLibrary?,
    frame: FrameNav,
    sheetState: MutableState<PlayerSheet?>,
    npOpenState: MutableState<Boolean>,
) {
    var sheet by sheetState
    var npOpen by npOpenState
        if (playback != null) {
            // Leaving the player for a target or for the bookmarks closes the sheet and now-playing first.
            PlayerSheets(
                playback,
                parts,
                sheet,
                { sheet = it },
                { target: GoToTarget ->
                    sheet = null
                    npOpen = false
                    push(target.screen)
                },
                {
                    sheet = null
                    npOpen = false
                    // With no library the bookmarks request is skipped, but the library tab is
                    // still tapped.
                    lib?.library?.showBookmarks()
                    frame.tap(Tab.LIBRARY)
                },
            )
        }
}

// The More sheet over the shell.
@Composable
private fun desktopShellMoreContent(
    account: AccountId?,
    you: DesktopYou?,
    push: (Screen) -> Unit,
    frame: FrameNav,
    moreOpenState: MutableState<Boolean>,
    npOpenState: MutableState<Boolean>,
    searchScopeState: MutableState<SearchTab>,
) {
    var moreOpen by moreOpenState
    var npOpen by npOpenState
    var searchScope by searchScopeState
        // The panel is composed only while moreOpen is set; its dismiss callback clears the flag,
        // which removes it.
        if (moreOpen) {
            DesktopMore(
                account != null,
                (you?.app?.auth?.ui?.session as? SessionState.SignedIn)?.account,
                { moreOpen = false },
                { s: Screen ->
                    npOpen = false
                    push(s)
                },
                { t: Tab ->
                    npOpen = false
                    // Opening search from here always starts on the full scope.
                    if (t == Tab.SEARCH) {
                        searchScope = SearchTab.ALL
                    }
                    // Tabs other than search leave searchScope as it was.
                    frame.tap(t)
                },
            )
        }
}

/** Content of the main shell window. */
@Composable
private fun shellContent(
    itemMenuHost: com.talsatix.app.ui.ItemMenuHost,
    detailSlots: DesktopDetailSlots, record: com.talsatix.desktop.record.ui.RecordFlow?,
    sheetDelegate: MutableState<PlayerSheet?>, moreOpenDelegate: MutableState<Boolean>,
    keysOpenDelegate: MutableState<Boolean>, wide: Boolean, current: Screen,
    playing: NowState?, home: DesktopHome, playback: DesktopPlayback, recordings: com.talsatix.desktop.record.RecordingPlayback?,
    frame: FrameNav, canOpen: (Screen) -> Boolean,
    npOpenDelegate: MutableState<Boolean>, gapsDelegate: MutableState<List<Long>?>,
    feedback: OpeningFeedback, parts: PlayerParts, push: (Screen) -> Unit,
    opening: Opening?, openPhase: OpenPhase?, provisional: Boolean, stopOpening: () -> Unit,
    nowShare: NowShare?, header: @Composable () -> Unit, greeting: String,
    history: DesktopHistory?, screens: DesktopScreens,
    lib: DesktopLibrary?, openSearch: () -> Unit, openStation: (String, CatalogStation?) -> Unit,
    openSearchIn: (SearchTab) -> Unit, searchFocusDelegate: MutableIntState,
    searchScopeDelegate: MutableState<SearchTab>, noticeDelegate: MutableState<OcStr?>,
    tabs: List<Tab>, account: AccountId?, you: DesktopYou?,
) {
    // The video embed, if one is provided; an embedded video counts as open only in EMBED mode.
    val videoEmbed = com.talsatix.desktop.video.LocalVideoEmbed.current
    val videoState = com.talsatix.app.player.videoState()
    val showEmbed = videoEmbed != null && videoEmbed.mode ==
        com.talsatix.desktop.video.EmbedMode.EMBED && videoState is com.talsatix.shared.video.VideoState.Open
    // showEmbed has already checked that videoState is Open, but the compiler cannot carry that
    // check through a Boolean, so the cast is written out. The id is null whenever no embed is
    // shown.
    val embedVideoId = if (showEmbed) (videoState as com.talsatix.shared.video.VideoState.Open).id else null
    // Full screen applies only while an embed is shown. The presentation flag alone never produces
    // FULL.
    val showFullVideo = showEmbed && com.talsatix.app.player.VideoPresentation.full
    // A video that is embedded but not full screen still reports NONE here. It reaches the layout
    // through wideVideo instead.
    val videoMode = if (showFullVideo) VideoMode.FULL else VideoMode.NONE
    // Tell the video host whether an embedded video is open.
    resetVideoFull(showEmbed)
    // The video is covered while the player sheet, MORE, the keyboard help, an item menu,
    // the share panel or a recording step is open.
    val spotlightOn = sheetDelegate.value != null || moreOpenDelegate.value || keysOpenDelegate.value ||
        itemMenuHost.open || detailSlots.shareOpen ||
        record?.step != null
    // An embedded video that is not full screen is shown in the wide layout.
    val wideEmbed = if (showEmbed && !showFullVideo) {
        @Suppress("LocalVariableName")
        val content: @Composable (Modifier) -> Unit =
            { m -> DesktopVideoSlot(spotlightOn, m) }
        // The lambda captures spotlightOn, so each composition builds it with the current cover
        // state.
        content
    } else {
        // This is null when no embed is shown and also when the video is full screen, so the wide
        // layout never gets an inline video in either case.
        null
    }
    // Leaving the composition resets the video cover.
    videoPresentationResetEffect()

    BoxWithConstraints(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // At most one of showFullVideo and wideVideo is active. A full video is passed through
        // videoMode, and an inline one through wideVideo.
        desktopShellContent(
            wide = wide, current = current, playing = playing, videoMode = videoMode, openVideoId = embedVideoId,
            home = home, playback = playback, recordings = recordings, frame = frame, videoFull = showFullVideo, videoCovered = spotlightOn, itemMenuHost = itemMenuHost, detailSlots = detailSlots,
            canOpen = canOpen, record = record, npOpen = npOpenDelegate,
            sheet = sheetDelegate, moreOpen = moreOpenDelegate, gaps = gapsDelegate, feedback = feedback,
            parts = parts, push = push, opening = opening, openPhase = openPhase,
            provisional = provisional, stopOpening = stopOpening, nowShare = nowShare,
            header = header, greeting = greeting, history = history, screens = screens, lib = lib, openSearch = openSearch,
            openStation = openStation, openSearchIn = openSearchIn,
            searchFocus = searchFocusDelegate, searchScope = searchScopeDelegate,
            notice = noticeDelegate, tabs = tabs, wideVideo = wideEmbed,
            account = account, you = you, keysOpen = keysOpenDelegate,
        )
    }
}

// Extra side inset on desktop: 12dp minus the shared screen padding, never negative.
fun desktopWideInset(): Dp = (12.dp - OcDimens.screenPadding).coerceAtLeast(0.dp)

val DesktopTopBarHeight: Dp = 48.dp

private fun playNow(playback: DesktopPlayback, item: PlayableItem) {
    playback.play(listOf(item), 0)
}

private fun showNotice(notice: MutableState<OcStr?>, text: OcStr) {
    notice.value = text
}

private fun copyLink(clipboard: LinkClipboard, url: String) {
    clipboard.copy(url)
}

// Sends the item's title with its share link, if the item has one.
private fun shareNowPlaying(
    send: (String, String) -> Unit,
    item: PlayableItem,
    station: CatalogStation?,
) {
    nowShareUrl(item, station)?.let { url ->
        send(item.title, url)
    }
}

private fun recordNav(history: DesktopHistory?, next: NavState) {
    // With no history, navigation goes unrecorded.
    history?.record(next)
}

private fun DisposableEffectScope.attachHistory(
    history: DesktopHistory,
    frame: FrameNav,
): DisposableEffectResult {
    history.attach(frame)
    // Detaching on dispose keeps the history from holding a frame that has left composition.
    return onDispose {
        history.detach(frame)
    }
}

private fun DisposableEffectScope.bindShortcuts(
    shortcuts: ShortcutsHandle,
    runner: ShortcutRunner,
): DisposableEffectResult {
    shortcuts.handler = shortcutKeyHandler(runner)
    return onDispose {
        // Clearing the handler on dispose stops shortcuts from reaching a runner that has left
        // composition.
        shortcuts.handler = null
    }
}

// Station screens go through the opener; other screens are pushed only if the desktop hosts them.
private fun openScreen(
    home: DesktopHome,
    host: OpenHost,
    screens: DesktopScreens,
    frame: FrameNav,
    screen: Screen,
) {
    if (screen is Screen.PlayStation) {
        // No known station is passed here, so the opener has only the slug.
        home.opener.open(screen.slug, null, host)
    } else if (screens.hosts(screen)) {
        frame.push(screen)
    } else {
        // Unhosted screens are logged and not pushed, so the frame stays as it was.
        UiLog.i("OcNav", "unhosted kind=" + kindOf(screen))
    }
}

private fun openStation(
    home: DesktopHome,
    host: OpenHost,
    slug: String,
    known: CatalogStation?,
) {
    home.opener.open(slug, known, host)
}

private fun focusSearch(
    frame: FrameNav,
    searchScope: MutableState<SearchTab>,
    searchFocus: MutableIntState,
) {
    // The scope is set before the tab switch, so the Search tab sees the reset scope when it
    // opens.
    searchScope.value = SearchTab.ALL
    frame.tap(Tab.SEARCH)
    // The counter only grows, so every call gives readers a new value even when the Search tab is
    // already showing and the scope is unchanged.
    searchFocus.intValue = searchFocus.intValue + 1
}

private fun focusSearchIn(
    frame: FrameNav,
    searchScope: MutableState<SearchTab>,
    searchFocus: MutableIntState,
    scope: SearchTab,
) {
    // The scope is set before the tab switch, so the Search tab sees the chosen scope when it
    // opens.
    searchScope.value = scope
    frame.tap(Tab.SEARCH)
    searchFocus.intValue = searchFocus.intValue + 1
}

private fun enqueueItem(
    playback: DesktopPlayback,
    item: PlayableItem,
    where: QueueWhere,
    done: (EnqueueResult) -> Unit,
) {
    playback.enqueue(item, where, done)
}

@Composable
private fun DesktopVideoSlot(videoCovered: Boolean, m: Modifier) {
    DesktopVideoPanel(m, videoCovered)
}

private fun DisposableEffectScope.videoStageEffect(): DisposableEffectResult =
    onDispose { }

// Closes the player and its sheet before navigating to the target.
private fun goToTarget(
    push: (Screen) -> Unit,
    npOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>,
    target: GoToTarget,
) {
    // Both are cleared before the push, so the new screen is not left under an open player or
    // sheet.
    npOpen.value = false
    sheet.value = null
    push(target.screen)
}

private fun pushStation(push: (Screen) -> Unit, slug: String, hint: StationHint?) {
    push(Screen.PlayStation(slug, hint))
}

/**
 * Every close route does the same thing, so the route is ignored.
 */
private fun closePlayer(npOpen: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") via: CloseVia) {
    npOpen.value = false
}

private fun showSheet(sheet: MutableState<PlayerSheet?>, next: PlayerSheet?) {
    sheet.value = next
}

// Builds the content of the desktop shell window: the page column, the mini bar
// or the now-playing pane.
@Composable
private fun desktopShellContent(
    chrome: FrameChrome,
    page: @Composable ColumnScope.() -> Unit,
    playback: DesktopPlayback,
    parts: PlayerParts,
    npOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>,
    wideVideo: (@Composable (Modifier) -> Unit)?,
    nowScreen: @Composable (NowLayout, Float?) -> Unit,
    windowHeightDp: Float,
) {
    Box(modifier = Modifier.fillMaxSize().testTag("desktop.shell.column")) {
        Column(modifier = Modifier.fillMaxSize()) {
            page()
            // chrome.player holds one value, so the mini bar and the wide pane never show
            // together.
            if (chrome.player == PlayerChrome.BAR) {
                // These callbacks only set state; readers of npOpen and sheet act on it.
                MiniBar(
                    p = playback,
                    onExpand = { npOpen.value = true },
                    isDesktop = true,
                    onQueue = { sheet.value = PlayerSheet.QUEUE },
                    skip = parts.skip.ui,
                )
            }
        }
        // The now-playing pane is laid over the page column.
        if (chrome.player == PlayerChrome.NOW_WIDE) {
            // As the Box's last child, this pane draws above the column and fills the whole
            // window.
            Box(modifier = Modifier.fillMaxSize().testTag("desktop.shell.nowplaying")) {
                // The inset and video slot apply only inside this block, so the page and mini bar
                // never see them.
                CompositionLocalProvider(
                    LocalWideInset provides desktopWideInset(),
                    LocalWideVideo provides wideVideo,
                ) { widePlayingPane(nowScreen, windowHeightDp) }
            }
        }
    }
}

/**
 * Children of this scope are drawn in call order, so each later overlay draws over earlier ones.
 * The detail content, the notice strip, the More sheet, the shortcuts sheet and the record host
 * therefore stack on top of the page and the video stage.
 */
@Composable
private fun BoxWithConstraintsScope.desktopShellContent(
    wide: Boolean,
    current: com.talsatix.shared.nav.Screen,
    playing: NowState?,
    videoMode: VideoMode,
    openVideoId: String?,
    home: DesktopHome,
    playback: DesktopPlayback,
    recordings: RecordingPlayback?,
    frame: FrameNav,
    videoFull: Boolean,
    videoCovered: Boolean,
    itemMenuHost: ItemMenuHost,
    detailSlots: DesktopDetailSlots,
    canOpen: (Screen) -> Boolean,
    record: RecordFlow?,
    npOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>,
    moreOpen: MutableState<Boolean>,
    gaps: MutableState<List<Long>?>,
    feedback: OpeningFeedback,
    parts: PlayerParts,
    push: (Screen) -> Unit,
    opening: Opening?,
    openPhase: OpenPhase?,
    provisional: Boolean,
    stopOpening: () -> Unit,
    nowShare: NowShare?,
    header: @Composable () -> Unit,
    greeting: String,
    history: DesktopHistory?,
    screens: DesktopScreens,
    lib: DesktopLibrary?,
    openSearch: () -> Unit,
    openStation: (String, CatalogStation?) -> Unit,
    openSearchIn: (SearchTab) -> Unit,
    searchFocus: MutableIntState,
    searchScope: MutableState<SearchTab>,
    notice: MutableState<OcStr?>,
    tabs: List<Tab>,
    wideVideo: (@Composable (Modifier) -> Unit)?,
    account: AccountId?,
    you: DesktopYou?,
    keysOpen: MutableState<Boolean>,
) {
    // Width of the page column in whole dp, capped at the phone column width.
    val colPx = minOf(maxWidth, PhoneColumnMax).value.toInt()

    // The wide frame's chrome; null when the window is not wide, so the compact layout is used.
    val winDp = maxHeight
    // The chrome is recomputed whenever the size class, screen, playing state, Now state or video
    // mode changes. The open-video effect is keyed only on the id, so it keeps the chrome from the
    // composition that launched it.
    val chrome = if (wide) frameChrome(layoutClass(maxWidth, winDp), current, playing != null, npOpen.value, videoMode) else null
    // Opens the requested video whenever its id changes.
    closeSheetsOnVideoOpen(openVideoId, chrome, npOpen, sheet, moreOpen)
    // Tells the video presentation whether the wide frame is showing.
    SideEffect { VideoPresentation.setWide(chrome != null) }
    // Item info is only needed while it is visible: Now is open or the player pane shows.
    val nowVisible = npOpen.value || chrome?.player == PlayerChrome.PANE
    // A change of visibility or item cancels the running call and starts a new one.
    updateNowInfo(nowVisible, playing?.mediaId, home, playback)
    // This is also keyed on the title, so a title change for the same item reruns this effect but
    // not the info effect above.
    updateLiveTitle(home = home, playing = playing, playback = playback)
    // Peaks of the current item, reset whenever the item changes.
    val peaks = remember(playing?.mediaId) { mutableStateOf<FloatArray?>(null) }
    // This is keyed on npOpen, not on nowVisible, so showing the wide player pane alone does not
    // rerun it. Because the state above is remembered per mediaId, a new item starts at null until
    // this effect fills it.
    peaks.loadPeaks(playing, recordings, home, npOpen)
    // The now-playing screen, shared by the compact overlay and the wide frame.
    val nowContent: @Composable (NowLayout, Float?) -> Unit = { layout, maxHeightDp ->
        PlayerContent(
            playing = playing,
            gaps = gaps,
            home = home,
            feedback = feedback,
            playback = playback,
            parts = parts,
            push = push,
            opening = opening,
            openPhase = openPhase,
            provisional = provisional,
            stopOpening = stopOpening,
            nowShare = nowShare,
            sheet = sheet,
            peaks = peaks,
            npOpen = npOpen,
            layout = layout,
            h = maxHeightDp ?: winDp.value,
        )
    }

    // The page content, shared by the compact column and the wide frame's main region.
    val page: @Composable ColumnScope.() -> Unit = {
        desktopColumn(
            header = header,
            current = current,
            greeting = greeting,
            frame = frame,
            history = history,
            screens = screens,
            lib = lib,
            openSearch = openSearch,
            canOpen = canOpen,
            openStation = openStation,
            detailSlots = detailSlots,
            chrome = chrome,
            columnWidthDp = colPx,
            push = push,
            openSearchIn = openSearchIn,
            searchFocus = searchFocus,
            searchScope = searchScope,
            npOpen = npOpen,
            notice = notice,
        )
    }

    // Remembered per frame, so the tab bar and the sidebar get the same callback instance across
    // recompositions.
    val onTab = remember(frame) { { tab: Tab -> tapFrameTab(frame, searchScope, tab) } }

    if (chrome == null) {
        // Compact: the page column, with the mini-bar and the tab bar below the page.
        Column(
            modifier = Modifier
                .widthIn(max = PhoneColumnMax)
                .fillMaxHeight()
                .testTag("desktop.shell.column"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The page comes first, so the mini-bar and the tab bar stack beneath it in the
            // column.
            page()
            // Surf shows its own player, so the mini-bar is hidden there.
            if (current != com.talsatix.shared.nav.Screen.Surf) {
                MiniBar(p = playback, onExpand = { npOpen.value = true })
            }
            // The tab bar needs at least two tabs; with fewer it is not shown. Like the mini-bar,
            // it is hidden on Surf.
            if (tabs.size >= 2 && current != com.talsatix.shared.nav.Screen.Surf) {
                // onMore opens the More sheet that is composed further down in this scope.
                TabBar(current = frame.nav.tab, onTab = onTab, onMore = { moreOpen.value = true }, tabs = tabs)
            }
        }
    } else {
        // Wide: the frame layout with its sidebar, now screen and main region.
        Box(
            modifier = Modifier
                .widthIn(max = 1688.dp)
                .fillMaxHeight()
                .testTag("shell.wide.frame"),
        ) {
            FrameLayout(
                chrome = chrome,
                sidebar = { navRailSection(frame, onTab, tabs, npOpen, moreOpen, it) },
                nowScreen = { nowPlayingPane(nowContent, it) },
                main = {
                    desktopShellContent(
                        chrome = chrome,
                        page = page,
                        playback = playback,
                        parts = parts,
                        npOpen = npOpen,
                        sheet = sheet,
                        wideVideo = wideVideo,
                        nowScreen = nowContent,
                        windowHeightDp = winDp.value,
                    )
                },
            )
        }
    }

    // In the wide frame the video stage is shown only in full mode.
    if (chrome != null && videoFull) DesktopVideoStage(covered = videoCovered)

    // The item options sheet.
    itemMenuHost.Sheet()

    // Now is open: back closes it; in the compact layout it is drawn over the page.
    if (npOpen.value && playing != null) {
        // The back handler exists only while Now is open with an item, so in any other state back
        // is left to other handlers.
        OcBackHandler { npOpen.value = false }
        // In the wide frame, Now is drawn through FrameLayout's nowScreen slot instead, so this
        // overlay is compact-only.
        if (chrome == null) Column(
            modifier = Modifier
                .widthIn(max = PhoneColumnMax)
                .fillMaxHeight()
                .testTag("desktop.shell.nowplaying"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { nowContent(NowLayout.FULL, 0f) }
    }
    // In the compact layout the video stage is always present.
    if (chrome == null) DesktopVideoStage(covered = videoCovered)
    // Detail content while an item plays and Now is open or the frame shows.
    if (playing != null && (npOpen.value || chrome != null)) {
        // The detail content reads its slots from LocalDetailSlots, so they are provided only
        // around it.
        CompositionLocalProvider(LocalDetailSlots provides detailSlots) {
            desktopShellDetailContent(playback, parts, push, lib, frame, sheet, npOpen)
        }
    }
    // The notice strip at the bottom while Now is open.
    if (npOpen.value && playing != null) {
        // With no notice set, nothing is drawn.
        notice.value?.let { msg ->
            val stripText = ocString(msg)
            val stripStyle = MaterialTheme.typography.bodyMedium
            val stripColour = MaterialTheme.colorScheme.onSurface
            // Modifier order matters here: the outer bottom padding keeps the strip off the window
            // edge, the clip comes before the background so the fill gets rounded corners, and the
            // inner padding sits inside the fill around the text.
            Text(
                text = stripText, color = stripColour, style = stripStyle,
                modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = OcDimens.screenPadding)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(OcDimens.stripCorner))
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap)
                        .testTag("desktop.shell.nownotice"),
            )
        }
    }
    // The More sheet; each entry checks itself through `canOpen`.
    if (moreOpen.value) CompositionLocalProvider(LocalCanOpen provides canOpen) {
        // LocalCanOpen is provided only around the More sheet.
        desktopShellMoreContent(account, you, push, frame, moreOpen, npOpen, searchScope)
    }
    // The share host is composed in every state, not only while Now is open.
    detailSlots.ShareHost()
    // The keyboard shortcuts sheet.
    if (keysOpen.value) ShortcutsSheet(onDismiss = { keysOpen.value = false })
    // The record flow overlay.
    if (record != null) record.Host()
}

