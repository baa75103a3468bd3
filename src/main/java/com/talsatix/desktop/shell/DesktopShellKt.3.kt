package com.talsatix.desktop.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talsatix.app.player.MiniBar
import com.talsatix.app.player.NowLayout
import com.talsatix.app.player.NowShare
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.VideoPresentation
import com.talsatix.app.station.OpeningFeedback
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.FrameLayout
import com.talsatix.app.ui.FrameNav
import com.talsatix.app.ui.ItemMenuHost
import com.talsatix.app.ui.TabBar
import com.talsatix.app.ui.LocalCanOpen
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.RecordingPlayback
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.video.DesktopVideoStage
import com.talsatix.shared.layout.PlayerChrome
import com.talsatix.shared.layout.VideoMode
import com.talsatix.shared.layout.frameChrome
import com.talsatix.shared.layout.layoutClass
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.NowState
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.ui.platform.OcBackHandler
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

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
    recordings: RecordingPlayback,
    frame: FrameNav,
    videoFull: Boolean,
    videoCovered: Boolean,
    itemMenuHost: ItemMenuHost,
    detailSlots: DesktopDetailSlots,
    canOpen: (String) -> Boolean,
    record: RecordFlow?,
    npOpen: MutableState<Boolean>,
    sheet: MutableState<Boolean>,
    moreOpen: MutableState<Boolean>,
    gaps: MutableState<Boolean>,
    feedback: OpeningFeedback,
    parts: PlayerParts,
    push: (String) -> Unit,
    opening: Opening?,
    openPhase: OpenPhase,
    provisional: Boolean,
    stopOpening: () -> Unit,
    nowShare: NowShare,
    header: @Composable () -> Unit,
    greeting: String,
    history: DesktopHistory,
    screens: DesktopScreens,
    lib: DesktopLibrary,
    openSearch: () -> Unit,
    openStation: (String, String) -> Unit,
    openSearchIn: (String) -> Unit,
    searchFocus: MutableIntState,
    searchScope: MutableState<String?>,
    notice: MutableState<OcStr?>,
    tabs: List<Tab>,
    wideVideo: @Composable (Boolean) -> Unit,
    account: String?,
    you: DesktopYou,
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
    LaunchedEffect(openVideoId) { desktopShellOpenVideo(openVideoId, chrome, npOpen, sheet, moreOpen) }
    // Tells the video presentation whether the wide frame is showing.
    SideEffect { VideoPresentation.setWide(chrome != null) }
    // Item info is only needed while it is visible: Now is open or the player pane shows.
    val nowVisible = npOpen.value || chrome?.player == PlayerChrome.PANE
    // A change of visibility or item cancels the running call and starts a new one.
    LaunchedEffect(nowVisible, playing?.mediaId) { desktopShellInfo(nowVisible, home, playback) }
    // This is also keyed on the title, so a title change for the same item reruns this effect but
    // not the info effect above.
    LaunchedEffect(nowVisible, playing?.mediaId, playing?.title) {
        desktopShellPlaying(home = home, playing = playing, playback = playback)
    }
    // Peaks of the current item, reset whenever the item changes.
    val peaks = remember(playing?.mediaId) { mutableStateOf<FloatArray?>(null) }
    // This is keyed on npOpen, not on nowVisible, so showing the wide player pane alone does not
    // rerun it. Because the state above is remembered per mediaId, a new item starts at null until
    // this effect fills it.
    LaunchedEffect(playing?.mediaId, npOpen.value) { desktopShellPeaks(playing, recordings, home, npOpen, peaks) }
    // The now-playing screen, shared by the compact overlay and the wide frame.
    val nowContent: @Composable (NowLayout, Float?) -> Unit = { layout, maxHeightDp ->
        desktopShellNowContent(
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
            maxHeightDp = maxHeightDp,
        )
    }

    // The page content, shared by the compact column and the wide frame's main region.
    val page: @Composable ColumnScope.() -> Unit = {
        desktopShellPageContent(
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
            colDp = colPx,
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
    val onTab = remember(frame) { { tab: Tab -> desktopShellTabSelected(frame, searchScope, tab) } }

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
                com.talsatix.app.player.MiniBar(port = playback, onOpenNow = { npOpen.value = true })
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
                sidebar = { desktopShellFrameTabs(frame, onTab, tabs, npOpen, moreOpen, it) },
                nowScreen = { desktopShellFrameNowScreen(nowContent, it) },
                main = {
                    desktopShellFrameMain(
                        chrome = chrome,
                        page = page,
                        playback = playback,
                        parts = parts,
                        npOpen = npOpen,
                        sheet = sheet,
                        wideVideo = wideVideo,
                        nowContent = nowContent,
                        windowHeight = winDp,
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
    if (keysOpen.value) ShortcutsSheet(onClose = { keysOpen.value = false })
    // The record flow overlay.
    if (record != null) record.Host()
}

/** Maximum width of the compact page column. */
private val PhoneColumnMax = 900.dp
