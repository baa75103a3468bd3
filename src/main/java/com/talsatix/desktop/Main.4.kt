package com.talsatix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import coil3.ImageLoader
import com.talsatix.app.player.VideoSessionHost
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.DesktopSiteOpener
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.shell.DesktopHistory
import com.talsatix.desktop.shell.DesktopYou
import com.talsatix.desktop.shell.HistoryInput
import com.talsatix.desktop.shell.ShortcutsHandle
import com.talsatix.desktop.shell.chrome.ChromeFlags
import com.talsatix.desktop.shell.chrome.ChromePlatform
import com.talsatix.desktop.shell.chrome.installMacChrome
import com.talsatix.desktop.shell.chrome.rememberNativeRound
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.shell.panel.markToolWindow
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.video.DesktopVideo
import com.talsatix.shared.video.VideoResolver
import com.talsatix.shared.video.VideoSession
import com.talsatix.ui.strings.DesktopOcStrings
import java.awt.Rectangle
import java.io.File
import java.util.concurrent.atomic.AtomicReference

// Content of the main window: window effects, the video session host and the launched effects.
@Composable
private fun FrameWindowScope.MainWindowContent(
    videoWindow: AtomicReference<ComposeWindow?>,
    desktopVideo: DesktopVideo,
    videoSession: VideoSession,
    panelMode: Boolean,
    panel: PanelController,
    windowState: WindowState,
    chromePlatform: ChromePlatform,
    videoResolver: VideoResolver,
    raiseTick: MutableIntState,
    windowShown: MutableState<Boolean>,
    prefsRef: AtomicReference<*>,
    dirs: AppDirs,
    modeState: WindowModeState,
    devPlay: String?,
    playback: DesktopPlayback,
    startNs: Long,
    gallery: Boolean,
    locale: String?,
    exitAfterMs: Long?,
    application: ApplicationScope,
    shortcuts: ShortcutsHandle,
    app: DesktopApp,
    devPlayFirst: Boolean,
    home: DesktopHome,
    devEsc: Boolean,
    back: DesktopOcBack,
    capture: File?,
    captureMs: Long,
    strings: DesktopOcStrings,
    loader: ImageLoader,
    siteOpener: DesktopSiteOpener,
    chrome: ChromeFlags,
    historyInput: HistoryInput,
    modeItems: List<*>,
    workArea: Rectangle,
    windowHeightDp: Int,
    trayLive: MutableState<Boolean>,
    latestTick: MutableIntState,
    youTick: MutableIntState,
    recordingsTick: MutableIntState,
    recording: DesktopRecording,
    lib: DesktopLibrary,
    you: DesktopYou,
    downloads: DesktopDownloads,
    podcast: DesktopPodcast,
    recordFlow: RecordFlow,
    volume: DesktopVolume,
    history: DesktopHistory,
    quitAsk: MutableState<Boolean>,
    engine: DesktopAudioEngine,
    quitNow: MutableState<Boolean>,
) {
    // Captured here because inside the effect lambdas `this` refers to the effect scope, not the
    // window scope.
    val windowScope = this
    // Keyed on the window, so a new window instance disposes the previous video window setup and
    // runs it again. The helper must return the onDispose result.
    DisposableEffect(window) {
        videoWindowEffect(videoWindow, windowScope, desktopVideo, videoSession)
    }
    // Once per window: panel mode marks it as a tool window, otherwise the mac chrome is installed.
    remember(window) {
        // This runs during composition itself, so it happens before any effect in this function
        // starts.
        if (panelMode) {
            markToolWindow(window) { toolWindowMessage(it) }
        } else {
            installMacChrome(chromePlatform, window)
        }
    }
    // The effect is composed only in panel mode. If panelMode changes between recompositions, the
    // panel effect is disposed or started to match.
    if (panelMode) {
        DisposableEffect(window) {
            panelWindowEffect(windowScope, panel, windowShown, windowState, raiseTick)
        }
    }
    val nativeRound = rememberNativeRound(window, chromePlatform).value
    VideoSessionHost(videoSession, videoResolver, false) {
        MainWindowBody(
            playback, shortcuts, windowShown, windowState, desktopVideo, app, windowScope, gallery,
            devPlayFirst, home, devEsc, back, capture, captureMs, strings, loader, siteOpener, chrome,
            historyInput, nativeRound, modeItems, panelMode, modeState, prefsRef, workArea, windowHeightDp,
            panel, application, trayLive, latestTick, youTick, recordingsTick, recording, lib, you,
            downloads, podcast, recordFlow, volume, history, quitAsk, engine, quitNow,
        )
    }
    // Re-runs whenever a raise is requested or the shown flag flips.
    LaunchedEffect(raiseTick.intValue, windowShown.value) {
        // When either key changes, a still-running previous run is cancelled before this one
        // starts.
        raiseWindowEffect(raiseTick, windowShown, panelMode, windowScope)
    }
    // Keyed on Unit, so startup runs once while this content stays composed and recomposition
    // never restarts it. Like all effects, it starts only after the first composition, including
    // the body above, is applied.
    LaunchedEffect(Unit) {
        startupEffect(
            panelMode, windowScope, prefsRef, dirs, devPlay, startNs, gallery, locale, exitAfterMs,
            application, modeState, playback, desktopVideo,
        )
    }
}
