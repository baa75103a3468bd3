package com.talsatix.desktop.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.player.NowShare
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.station.OpeningFeedback
import com.talsatix.app.ui.FrameNav
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.shared.layout.VideoMode
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.NowState
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening

/** Content of the main shell window. */
@Composable
private fun shellContent(
    itemMenuHost: com.talsatix.app.ui.ItemMenuHost,
    detailSlots: DesktopDetailSlots, record: com.talsatix.desktop.record.ui.RecordFlow?,
    sheetDelegate: MutableState<PlayerSheet?>, moreOpenDelegate: MutableState<Boolean>,
    keysOpenDelegate: MutableState<Boolean>, wide: Boolean, current: Screen,
    playing: NowState, home: DesktopHome, playback: DesktopPlayback, recordings: com.talsatix.desktop.record.RecordingPlayback,
    frame: FrameNav, canOpen: (Screen) -> Boolean,
    npOpenDelegate: MutableState<Boolean>, gapsDelegate: MutableState<Boolean>,
    feedback: OpeningFeedback, parts: PlayerParts, push: (Screen) -> Unit,
    opening: Opening?, openPhase: OpenPhase, provisional: Boolean, stopOpening: () -> Unit,
    nowShare: NowShare, header: @Composable () -> Unit, greeting: String,
    history: DesktopHistory, screens: DesktopScreens,
    lib: DesktopLibrary, openSearch: () -> Unit, openStation: (String, String) -> Unit,
    openSearchIn: (String) -> Unit, searchFocusDelegate: MutableIntState,
    searchScopeDelegate: MutableState<String>, noticeDelegate: MutableState<String?>,
    tabs: List<Screen>, account: String, you: DesktopYou,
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
    androidx.compose.runtime.LaunchedEffect(showEmbed) { videoCover(showEmbed) }
    // The video is covered while the player sheet, MORE, the keyboard help, an item menu,
    // the share panel or a recording step is open.
    val spotlightOn = sheetDelegate.value != null || moreOpenDelegate.value || keysOpenDelegate.value ||
        itemMenuHost.open || detailSlots.shareOpen ||
        record?.step != null
    // An embedded video that is not full screen is shown in the wide layout.
    val wideEmbed = if (showEmbed && !showFullVideo) {
        @Suppress("LocalVariableName")
        val content: @Composable (Modifier) -> Unit =
            { m -> RedeemVideoOverlay(spotlightOn, modifier = m) }
        // The lambda captures spotlightOn, so each composition builds it with the current cover
        // state.
        content
    } else {
        // This is null when no embed is shown and also when the video is full screen, so the wide
        // layout never gets an inline video in either case.
        null
    }
    // Leaving the composition resets the video cover.
    androidx.compose.runtime.DisposableEffect(Unit) { onDispose { videoCover(false) } }

    BoxWithConstraints(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // At most one of showFullVideo and wideVideo is active. A full video is passed through
        // videoMode, and an inline one through wideVideo.
        shellBody(
            wide = wide, current = current, playing = playing, videoMode = videoMode, embedVideoId = embedVideoId,
            home = home, playback = playback, recordings = recordings, frame = frame, showFullVideo = showFullVideo, spotlightOn = spotlightOn, itemMenuHost = itemMenuHost, detailSlots = detailSlots,
            canOpen = canOpen, record = record, npOpenDelegate = npOpenDelegate,
            sheetDelegate = sheetDelegate, moreOpenDelegate = moreOpenDelegate, gapsDelegate = gapsDelegate, feedback = feedback,
            parts = parts, push = push, opening = opening, openPhase = openPhase,
            provisional = provisional, stopOpening = stopOpening, nowShare = nowShare,
            header = header, greeting = greeting, history = history, screens = screens, lib = lib, openSearch = openSearch,
            openStation = openStation, openSearchIn = openSearchIn,
            searchFocusDelegate = searchFocusDelegate, searchScopeDelegate = searchScopeDelegate,
            noticeDelegate = noticeDelegate, tabs = tabs, wideVideo = wideEmbed,
            account = account, you = you, keysOpenDelegate = keysOpenDelegate,
        )
    }
}
