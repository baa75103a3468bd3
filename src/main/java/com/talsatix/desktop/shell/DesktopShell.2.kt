package com.talsatix.desktop.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.talsatix.app.player.NowLayout
import com.talsatix.app.player.NowPlayingScreen
import com.talsatix.app.player.NowShare
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.player.localSeekGaps
import com.talsatix.app.station.OpeningFeedback
import com.talsatix.app.ui.FrameNav
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.NowState
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening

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
    nowShare: NowShare,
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
        onGoTo = { target -> handleGoTo(push, npOpen, sheet, target) },
        onOpenStation = { slug, hint -> openStation(push, slug, hint) },
        onClose = { via -> onNowPlayingClose(npOpen, via) },
        onChapterSheet = { s -> onSheetChange(sheet, s) },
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
    nowShare: NowShare,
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
    searchScope: MutableState<SearchTab?>,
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
