package com.talsatix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.talsatix.app.ui.OcSheetHost
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.audio.spectrum.PcmSpectrum
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.session.HeaderMenuPanel
import com.talsatix.desktop.session.HeaderMenuState
import com.talsatix.desktop.session.StripAction
import com.talsatix.desktop.session.StripModel
import com.talsatix.desktop.session.headerOf
import com.talsatix.desktop.session.perform
import com.talsatix.desktop.shell.DesktopHistory
import com.talsatix.desktop.shell.DesktopShell
import com.talsatix.desktop.shell.DesktopYou
import com.talsatix.desktop.shell.HistoryInput
import com.talsatix.desktop.shell.ShortcutsHandle
import com.talsatix.desktop.shell.chrome.ChromeFlags
import com.talsatix.desktop.shell.chrome.ModeSwitch
import com.talsatix.desktop.shell.chrome.WindowChrome
import com.talsatix.desktop.shell.chrome.frameDrawsBorder
import com.talsatix.desktop.shell.historyButtons
import com.talsatix.desktop.shell.panel.HideReason
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.tray.CloseAction
import com.talsatix.desktop.tray.closeAction
import java.awt.Rectangle
import java.util.concurrent.atomic.AtomicReference

/**
 * Lays out the window: custom chrome on top, the shell body filling the rest, and the account menu
 * panel overlaid on both.
 */
@Composable
private fun mainContent(
    chrome: ChromeFlags, app: DesktopApp, historyInput: HistoryInput, nativeRound: Boolean,
    modeItems: List<Pair<String, () -> Unit>>, panelMode: Boolean, modeState: WindowModeState,
    windowState: WindowState, prefsRef: AtomicReference<WindowPrefs>,
    workArea: Rectangle, windowHeightDp: Int, window: FrameWindowScope, panel: PanelController,
    application: ApplicationScope, trayLive: MutableState<Boolean>, windowShown: MutableState<Boolean>,
    latestTick: MutableIntState, youTick: MutableIntState, recordingsTick: MutableIntState,
    recording: DesktopRecording?, home: DesktopHome, playback: DesktopPlayback, lib: DesktopLibrary,
    you: DesktopYou, downloads: DesktopDownloads, podcast: DesktopPodcast, recordFlow: RecordFlow,
    volume: DesktopVolume, shortcuts: ShortcutsHandle, history: DesktopHistory,
    quitAsk: MutableState<Boolean>, engine: DesktopAudioEngine, quitNow: MutableState<Boolean>,
) {
    // Rounded frame when the window is transparent. The 1dp ring is drawn only when the
    // platform doesn't already frame the window.
    val frameShape = if (chrome.transparent) RoundedCornerShape(12.dp) else RectangleShape
    // Open state of the header account menu.
    val accountMenu = remember { HeaderMenuState() }
    // Rebuilt on every recomposition from the current auth, sign-in stage and app.kept(). The same
    // strip is later passed to perform, so menu actions act on the state the menu displayed.
    val strip = StripModel.of(app.auth.ui, app.signInUi.stage, app.kept())
    // The header view is derived from strip and shared by the header widget and the menu panel, so
    // both always agree.
    val header = headerOf(strip)
    // Children stack in order, so HeaderMenuPanel, placed after the Column, draws over the whole
    // window content.
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().historyButtons(historyInput)
                .then(
                    if (frameDrawsBorder(chrome, nativeOsRoundsFrame = nativeRound)) {
                        // clip to the frame shape, then draw the 1dp ring inside it
                        Modifier.clip(frameShape).border(1.dp, MaterialTheme.colorScheme.outlineVariant, frameShape)
                    } else Modifier,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            WindowChrome(
                chrome,
                { window.window.isMinimized = true },
                {
                    // × in panel mode hides the panel; otherwise it hides to the tray or quits.
                    if (panelMode) {
                        // Panel mode is checked first, so the tray close setting never applies to
                        // the panel. None of these branches goes through the quitAsk dialog.
                        panel.hide(HideReason.COMMAND)
                    } else if (closeAction(trayLive.value) == CloseAction.HIDE) {
                        // Hiding only clears windowShown. The application keeps running and stays
                        // reachable from the tray.
                        windowShown.value = false
                    } else {
                        application.exitApplication()
                    }
                },
                { modifier -> WindowFrameContent(window, modifier) },
                // The account widget in the header.
                { headerContent(header, accountMenu, modeItems) },
                historyInput.chromeNav,
                // No mode switch in panel mode.
                if (panelMode) null else ModeSwitch(modeState.wide) {
                    // Only reachable outside panel mode, because the switch is null in panel mode.
                    toggleWindowMode(modeState, windowState, prefsRef, workArea, windowHeightDp)
                },
            )
            // Body fills the remaining height; it hosts the shell, the quit dialog and sheets.
            Box(Modifier.weight(1f)) {
                // Created once and kept across recompositions. With no key, it keeps the first
                // engine.tap even if a different engine is passed in later.
                val rhsSpectrum = remember { PcmSpectrum(engine.tap) }
                // The tick values are read here, so incrementing any of them recomposes the shell
                // with fresh data.
                DesktopShell(
                    home, playback, lib, you, downloads, podcast,
                    latestTick.intValue, youTick.intValue, recordingsTick.intValue,
                    recording?.playback, recordFlow,
                    spectrum = rhsSpectrum, volume = volume, shortcuts = shortcuts, history = history,
                    ratings = app.ratings,
                    onSignIn = { app.startSignIn() },
                    // Wide layout only outside panel mode.
                    wide = modeState.wide && !panelMode,
                )
                // The dialog shows while quitAsk is true. Its buttons only change quitAsk and
                // quitNow.
                if (quitAsk.value) {
                    // Confirming clears quitAsk before raising quitNow, so the dialog is already
                    // gone when quitNow is acted on. Cancel and outside-click dismissal leave
                    // quitNow unchanged.
                    AlertDialog(
                        onDismissRequest = { quitAsk.value = false },
                        confirmButton = { TextButton(onClick = { quitAsk.value = false; quitNow.value = true }) { Text("退出") } },
                        dismissButton = { TextButton(onClick = { quitAsk.value = false }) { Text("取消") } },
                        title = { Text("退出 TalsaTix？") },
                        text = { Text("退出后窗口与托盘入口都会移除；后台停留将关闭、播放将中断。确定退出？") },
                    )
                }
                // Placed after the shell so sheets stack above it inside the body, below the
                // header.
                OcSheetHost()   // desktop modal hosts
            }
        }
        // The account menu panel, drawn above the column.
        HeaderMenuPanel(
            header,
            accountMenu,
            onStart = { perform(app, strip, StripAction.SIGN_IN); youTick.intValue++ },
            onSignOut = { perform(app, strip, StripAction.SIGN_OUT); youTick.intValue++ },
            onOpenMine = { youTick.intValue++ },
            modeItems = modeItems,
            markStart = if (chrome.ownButtons) 72 else 12,   // leaves room for the custom window buttons
        )
    }
}
