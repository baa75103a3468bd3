package com.talsatix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.talsatix.app.station.OpenHost
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.media.MediaCommand
import com.talsatix.desktop.media.runCommand
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.WindowMode
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.session.HeaderAccount
import com.talsatix.desktop.session.HeaderMenu
import com.talsatix.desktop.session.HeaderMenuState
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.PanelWindow
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.tray.Tray
import com.talsatix.desktop.tray.TrayCommand
import com.talsatix.desktop.tray.TrayQuick
import com.talsatix.desktop.tray.runQuickPick
import com.talsatix.desktop.tray.menu.MenuRow
import com.talsatix.desktop.video.DesktopVideo
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.video.VideoSession
import com.talsatix.shared.video.VideoState
import com.talsatix.ui.strings.OcStr
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.event.WindowStateListener
import java.util.concurrent.atomic.AtomicReference

/** Releases the OS media integration when the composition leaves. */
private fun DisposableEffectScope.disposeOsMedia(osMedia: MutableState<AutoCloseable?>): DisposableEffectResult =
    onDispose { osMedia.value?.close() }

/** Plays a single item as a one-entry queue. */
private fun playSingle(playback: DesktopPlayback, item: PlayableItem) {
    playback.play(listOf(item), 0)
}

/** Notices from this surface are not shown. */
private fun ignoreNotice(text: OcStr) = Unit

/** Removes the tray icon when the composition leaves. */
private fun DisposableEffectScope.disposeTray(tray: MutableState<Tray>): DisposableEffectResult =
    onDispose { tray.value.close() }

/** Handles a command picked from the tray icon. */
private fun onTrayCommand(
    recording: DesktopRecording?,
    quitNow: MutableState<Boolean>,
    openRecordingsHook: AtomicReference<() -> Unit>,
    playback: DesktopPlayback,
    modeState: WindowModeState,
    panel: PanelController,
    tray: MutableState<Tray>,
    windowShown: MutableState<Boolean>,
    quitAsk: MutableState<Boolean>,
    raiseTick: MutableIntState,
    command: TrayCommand,
) {
    when (command) {
        TrayCommand.PLAY_PAUSE -> OcThreads.main.execute {
            runCommand(playback, MediaCommand.PlayPause, "tray") { OcLog.line("OcPlay", it) }
        }
        TrayCommand.PREVIOUS -> OcThreads.main.execute {
            runCommand(playback, MediaCommand.Previous, "tray") { OcLog.line("OcPlay", it) }
        }
        TrayCommand.NEXT -> OcThreads.main.execute {
            runCommand(playback, MediaCommand.Next, "tray") { OcLog.line("OcPlay", it) }
        }
        TrayCommand.TOGGLE_WINDOW -> OcThreads.main.execute {
            // The mode is read on the main thread when the task runs, so a mode switch queued
            // earlier has already applied.
            if (modeState.effective == WindowMode.PANEL) {
                // The panel opens next to the tray icon when its position is known.
                panel.toggle(tray.value.anchor?.let { Point(it.first, it.second) })
            } else {
                windowShown.value = !windowShown.value
            }
        }
        // The recording check runs on the calling thread. With no recording running, quitNow is
        // set right here rather than queued on the main thread.
        TrayCommand.QUIT -> if (recording?.recordingNow() == true) {
            // A recording is running: bring the window up and ask before quitting.
            OcThreads.main.execute {
                // A null position shows the window wherever it already is.
                showWindow(modeState, panel, raiseTick, windowShown, null)
                quitAsk.value = true
            }
        } else {
            quitNow.value = true
        }
        // The hook is read at call time, so whichever callback was stored last is the one that
        // runs. It runs on the calling thread.
        TrayCommand.RECORDINGS -> openRecordingsHook.get()()
    }
}

/** Runs a quick pick from the tray menu on the main thread. */
private fun onTrayPick(
    lib: DesktopLibrary,
    trayQuickNow: AtomicReference<TrayQuick>,
    playback: DesktopPlayback,
    home: DesktopHome,
    trayOpenHost: OpenHost,
    key: String,
) {
    OcThreads.main.execute {
        // trayQuickNow is read when the task runs on the main thread, not when the pick was made.
        runQuickPick(
            lib.library.view,
            key,
            { playback.playNow(it) },
            { slug -> home.opener.open(slug, null, trayOpenHost) },
            trayQuickNow.get(),
        )
    }
}

private fun logTrayMenu(line: String) {
    OcLog.line("OcTrayMenu", line)
}

/** A menu row carries either a quick pick or a tray command; the pick wins. */
private fun onMenuAction(trayPick: (String) -> Unit, trayCommand: (TrayCommand) -> Unit, action: MenuRow.Action) {
    val pick = action.pick
    if (pick != null) {
        trayPick(pick)
    } else {
        // A row with neither a pick nor a command does nothing.
        action.command?.let { trayCommand(it) }
    }
}

/** Keeps the video embed in step with the window's visibility and closes an open video once the window is hidden. */
private fun DisposableEffectScope.trackVideoWindow(
    videoWindow: AtomicReference<ComposeWindow?>,
    scope: FrameWindowScope,
    desktopVideo: DesktopVideo,
    videoSession: VideoSession,
): DisposableEffectResult {
    // While this window is composed, videoWindow points at it. Dispose clears it back to null.
    videoWindow.set(scope.window)
    // The window-state listener and the shown/hidden events all feed this sync. The embed is told
    // the current visibility, and an open video is closed only once the window is no longer
    // showing.
    val sync = {
        desktopVideo.embed.windowShowing(showing(scope))
        if (!scope.window.isShowing && videoSession.state is VideoState.Open) {
            videoSession.close()
        }
    }
    val state = WindowStateListener { sync() }
    val comp = object : ComponentAdapter() {
        override fun componentShown(e: ComponentEvent?) {
            sync()
        }

        override fun componentHidden(e: ComponentEvent?) {
            sync()
        }
    }
    scope.window.addWindowStateListener(state)
    scope.window.addComponentListener(comp)
    // Both listeners are removed here, so a disposed window stops driving the embed and the video
    // session.
    return onDispose {
        scope.window.removeWindowStateListener(state)
        scope.window.removeComponentListener(comp)
        videoWindow.set(null)
    }
}

private fun logPanel(line: String) {
    OcLog.line("OcPanel", line)
}

/** Binds the panel controller to this window and follows its focus. */
private fun DisposableEffectScope.bindPanel(
    scope: FrameWindowScope,
    panel: PanelController,
    windowShown: MutableState<Boolean>,
    windowState: WindowState,
    raiseTick: MutableIntState,
): DisposableEffectResult {
    val focus = object : WindowFocusListener {
        override fun windowGainedFocus(e: WindowEvent?) = Unit

        override fun windowLostFocus(e: WindowEvent?) {
            // Losing focus hides the panel only while the window is showing. Focus loss from an
            // already hidden window is ignored.
            if (scope.window.isShowing) panel.hide()
        }
    }
    scope.window.addWindowFocusListener(focus)
    val panelWindow = object : PanelWindow {
        override fun show(at: Point?) {
            // With a null anchor the window keeps its current position. Otherwise the point's x
            // and y are used as dp values unchanged.
            if (at != null) windowState.position = WindowPosition(at.x.dp, at.y.dp)
            windowShown.value = true
            // Bumping raiseTick asks for a raise even when windowShown was already true, where
            // setting the same value again would change nothing.
            raiseTick.intValue++
        }

        override fun hide() {
            windowShown.value = false
        }
    }
    panel.bind(panelWindow)
    return onDispose {
        // The panel is unbound before the focus listener goes, so it no longer calls into this
        // window's show and hide.
        panel.unbind()
        scope.window.removeWindowFocusListener(focus)
    }
}

/** Flips between the wide and the narrow layout. */
private fun toggleWide(
    modeState: WindowModeState,
    windowState: WindowState,
    prefsRef: AtomicReference<WindowPrefs>,
    workArea: Rectangle,
    windowHeightDp: Int,
) {
    // The target is the opposite of the current wide flag, so calling this twice returns to the
    // starting layout.
    switchWide(windowState, prefsRef, modeState, workArea, windowHeightDp, !modeState.wide)
}

@Composable
private fun FrameWindowScope.HeaderDragArea(m: Modifier) {
    WindowDraggableArea(m) {
        Box(Modifier.fillMaxSize())
    }
}

@Composable
private fun AccountHeaderMenu(headerAccount: HeaderAccount, accountMenu: HeaderMenuState, modeItems: List<MenuRow>) {
    HeaderMenu(headerAccount, accountMenu, modeItems)
}

@Composable
private fun QuitConfirmButton(quitAsk: MutableState<Boolean>, quitNow: MutableState<Boolean>) {
    TextButton(
        onClick = remember {
            {
                // The ask flag is cleared first so the confirmation closes as the quit goes ahead.
                quitAsk.value = false
                quitNow.value = true
            }
        },
    ) {
        Text("Quit")
    }
}

@Composable
private fun QuitDismissButton(quitAsk: MutableState<Boolean>) {
    TextButton(onClick = remember { { quitAsk.value = false } }) {
        Text("Cancel")
    }
}
