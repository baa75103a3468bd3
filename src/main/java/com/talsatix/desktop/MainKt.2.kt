package com.talsatix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import coil3.ImageLoader
import com.talsatix.app.ui.LocalTextFocus
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.desktop.gallery.Gallery
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.platform.DesktopSiteOpener
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.session.AccountStripHost
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.shell.DesktopHistory
import com.talsatix.desktop.shell.DesktopYou
import com.talsatix.desktop.shell.DevCapture
import com.talsatix.desktop.shell.DevEscSelftest
import com.talsatix.desktop.shell.DevPlayFirst
import com.talsatix.desktop.shell.HistoryInput
import com.talsatix.desktop.shell.LocalWindowShown
import com.talsatix.desktop.shell.ShortcutsHandle
import com.talsatix.desktop.shell.chrome.ChromeFlags
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.video.DesktopVideo
import com.talsatix.desktop.video.LocalVideoEmbed
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.DesktopOcStrings
import java.awt.Rectangle
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * The real UI tree (locals -> AccountStripHost -> capture -> DesktopUi -> appShell), or the
 * gallery in its place when [gallery] is set.
 */
@Composable
private fun appLocals(
    chrome: ChromeFlags, app: DesktopApp, historyInput: HistoryInput, nativeRound: Boolean,
    modeItems: List<ModeItem>, panelMode: Boolean, modeState: WindowModeState, windowState: WindowState,
    prefsRef: AtomicReference<DesktopPrefs>, workArea: Rectangle, windowHeightDp: Int,
    frameWindowScope: FrameWindowScope, panel: PanelController, applicationScope: ApplicationScope,
    trayLive: MutableState<Boolean>, windowShown: MutableState<Boolean>,
    latestTick: MutableIntState, youTick: MutableIntState, recordingsTick: MutableIntState,
    recording: DesktopRecording, home: DesktopHome, lib: DesktopLibrary, you: DesktopYou, downloads: DesktopDownloads, podcast: DesktopPodcast,
    recordFlow: RecordFlow, volume: DesktopVolume, shortcuts: ShortcutsHandle, history: DesktopHistory,
    quitAsk: MutableState<Boolean>, engine: DesktopAudioEngine, quitNow: MutableState<Boolean>,
    playback: DesktopPlayback,
    desktopVideo: DesktopVideo,
    gallery: Boolean, devPlayFirst: Boolean,
    devEsc: Boolean, back: DesktopOcBack,
    capture: File?, captureMs: Long, strings: DesktopOcStrings, loader: ImageLoader,
    siteOpener: DesktopSiteOpener,
) {
    // These providers wrap the whole tree, including Gallery and the dev hooks. Reading
    // windowShown and isMinimized here recomposes this scope when either one changes.
    CompositionLocalProvider(
        LocalPlayback provides playback,
        LocalTextFocus provides shortcuts.textFocus,
        // Shown only while the window is visible and not minimized.
        LocalWindowShown provides (windowShown.value && !windowState.isMinimized),
        LocalVideoEmbed provides desktopVideo.embed,
    ) {
        // AccountStripHost wraps both the UI and the dev hooks, so those hooks also run under it.
        AccountStripHost(app, frameWindowScope.window, false) {
            DevCapture(capture, captureMs) {
                // With gallery set, the whole DesktopUi and shell subtree is left out, and
                // DevPlayFirst below is skipped too.
                if (gallery) {
                    Gallery(strings, loader)
                } else {
                    DesktopUi(strings, loader, back, home.settings, siteOpener, preview = false) {
                        // This is the same window handed to AccountStripHost, so both act on one
                        // frame.
                        DesktopShellWindow(chrome, historyInput, nativeRound,
                            modeItems, panelMode, modeState, windowState, frameWindowScope.window, prefsRef,
                            windowShown,
                            panel, applicationScope, trayLive, workArea, windowHeightDp,
                            latestTick, youTick, recordingsTick) {
                            // Each callback bumps a counter that is also passed to
                            // DesktopShellWindow, and recordingsTick also goes to
                            // DesktopRecordSurface. A bump notifies whatever reads those counters.
                            DesktopAppBoot(
                                home = home,
                                lib = lib, you = you, downloads = downloads, podcast = podcast, recording = recording,
                                recordFlow = recordFlow, playback = playback, volume = volume, shortcuts = shortcuts,
                                history = history,
                                onLatestTick = { latestTick.value++ },
                                onYouChange = { youTick.value++ },
                                onRecordingsTick = { recordingsTick.value++ },
                            )
                            // quitAsk is passed as a lambda, so its value is read only when the
                            // lambda is called. A change to it does not recompose this scope. The
                            // second lambda only ever sets quitNow to true.
                            DesktopRecordSurface(recordFlow, { quitAsk.value }, { quitNow.value = true },
                                recordingsTick, recording)
                            // The mini player and record surface share the shell content with
                            // DesktopAppBoot.
                            DesktopMiniPlayer(engine, playback)
                        }
                    }
                }
            }
            // Dev-only playback check.
            if (!gallery) DevPlayFirst(devPlayFirst, home, playback)
            // Dev-only Esc self-test.
            DevEscSelftest(devEsc, frameWindowScope.window, back)
        }
    }
}
