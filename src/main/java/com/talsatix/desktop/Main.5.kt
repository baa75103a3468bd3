package com.talsatix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.talsatix.app.station.OpenHost
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.media.NoOsMedia
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.DesktopSiteOpener
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.WindowMode
import com.talsatix.desktop.platform.WindowPrefs
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.session.HeaderItem
import com.talsatix.desktop.shell.DesktopHistory
import com.talsatix.desktop.shell.DesktopYou
import com.talsatix.desktop.shell.HistoryInput
import com.talsatix.desktop.shell.ShortcutsHandle
import com.talsatix.desktop.shell.chrome.ChromeFlags
import com.talsatix.desktop.shell.chrome.ChromePlatform
import com.talsatix.desktop.shell.chrome.panelChromeFlags
import com.talsatix.desktop.shell.chrome.windowPositionIfOnScreen
import com.talsatix.desktop.shell.panel.HideReason
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.Session
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.shell.panel.panelSupported
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.transcribe.DesktopTranscripts
import com.talsatix.desktop.tray.CloseAction
import com.talsatix.desktop.tray.NoTray
import com.talsatix.desktop.tray.TrayCommand
import com.talsatix.desktop.tray.TrayResume
import com.talsatix.desktop.tray.closeAction
import com.talsatix.desktop.tray.menu.TrayMenuState
import com.talsatix.desktop.tray.menu.TrayMenuWindow
import com.talsatix.desktop.video.DesktopVideo
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.video.VideoSession
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr
import java.util.concurrent.atomic.AtomicReference

/*
 * Content of the application scope: the remembered window state, the tray and OS media
 * wiring, the effects that keep them in step with playback and recording, and the main window.
 */
@Composable
private fun applicationContent(
        playback: DesktopPlayback,
        videoSession: VideoSession,
        volume: DesktopVolume,
        desktopVideo: DesktopVideo,
        lib: DesktopLibrary,
        trayResume: TrayResume,
        recording: DesktopRecording,
        trayQuickNow: AtomicReference<PlayableItem?>,
        downloads: DesktopDownloads,
        podcast: DesktopPodcast,
        transcripts: DesktopTranscripts,
        notifierRef: AtomicReference<Notifier?>,
        strings: DesktopOcStrings,
        chromePlatform: ChromePlatform,
        loader: coil3.ImageLoader,
        translucent: Boolean,
        windowChrome: ChromeFlags,
        prefsRef: AtomicReference<WindowPrefs>,
        windowHeightDp: Int,
        back: DesktopOcBack,
        historyInput: HistoryInput,
        shortcuts: ShortcutsHandle,
        dirs: AppDirs,
        panelSession: Session,
        openLatestHook: AtomicReference<(() -> Unit)?>,
        openRecordingsHook: AtomicReference<(() -> Unit)?>,
        home: DesktopHome,
        videoWindow: AtomicReference<java.awt.Window?>,
        videoResolver: com.talsatix.shared.video.VideoResolver,
        devPlay: String?,
        startNs: Long,
        gallery: Boolean,
        locale: String?,
        exitAfterMs: Long?,
        app: DesktopApp,
        devPlayFirst: Boolean,
        devEsc: Boolean,
        capture: java.io.File?,
        captureMs: Long,
        siteOpener: DesktopSiteOpener,
        you: DesktopYou,
        recordFlow: RecordFlow,
        history: DesktopHistory,
        engine: DesktopAudioEngine,
        applicationScope: ApplicationScope,
) {
    val modeState = remember { WindowModeState(prefsRef, dirs.local, panelSupported(panelSession)) }
    val panel = remember { PanelController(panelSession, { panelFirst() }, { panelSecond() }) { panelText(it) } }
    // Starts visible only in window mode, so a panel-mode launch begins hidden.
    val windowShown = remember { mutableStateOf(modeState.effective == WindowMode.WINDOW) }
    val raiseTick = remember { mutableIntStateOf(0) }

    /* Bridge for code outside Compose: the hook hands off to the main thread. */
    val latestTick = remember { mutableIntStateOf(0) }
    // remember with no keys installs the hook once for this composition instead of on every
    // recomposition. The returned true is only there to give remember a value.
    remember {
        openLatestHook.set {
            // Callers of the hook may not be on the main thread, so the refresh is posted to
            // OcThreads.main and Compose state is only changed there.
            OcThreads.main.execute { refreshLatest(latestTick, modeState, panel, raiseTick, windowShown) }
        }
        true
    }
    val quitAsk = remember { mutableStateOf(false) }

    val youTick = remember { mutableIntStateOf(0) }

    /* Same bridge for recordings. */
    val recordingsTick = remember { mutableIntStateOf(0) }
    remember {
        openRecordingsHook.set {
            OcThreads.main.execute { refreshRecordings(recordingsTick, modeState, panel, raiseTick, windowShown) }
        }
        true
    }

    val quitNow = remember { mutableStateOf(false) }

    // Holds NoTray until a tray exists. Callers compare it by identity with !==.
    val tray = remember { mutableStateOf<Any>(NoTray) }
    val trayLive = remember { mutableStateOf(false) }

    // Keyed on the flag's value, so the watcher restarts each time quitNow flips.
    LaunchedEffect(quitNow.value) { quitWatch(quitNow, applicationScope) }
    /* Playback, volume and video sync. */
    LaunchedEffect(Unit) { playbackSync(playback, videoSession) }
    LaunchedEffect(Unit) { volumeSync(volume, videoSession) }
    LaunchedEffect(Unit) { desktopVideoSync(desktopVideo) }

    /* OS media session handle; NoOsMedia until one is attached. */
    val osMedia = remember { mutableStateOf<Any>(NoOsMedia) }
    DisposableEffect(Unit) { osMediaEffect(osMedia, this) }
    LaunchedEffect(Unit) { osMediaSync(osMedia, volume, playback, modeState, panel, raiseTick, windowShown) }
    // Identity check against the sentinel, so any attached handle counts as live whatever its
    // type.
    val osLive = osMedia.value !== NoOsMedia

    /* Live while there is an OS media handle or a tray. */
    val anyLive = osLive || tray.value !== NoTray
    // Restarts, cancelling the previous run, whenever liveness, the tray instance or window
    // visibility changes.
    LaunchedEffect(anyLive, tray.value, windowShown.value) {
        trayStart(anyLive, playback, volume, lib, trayResume, osMedia, recording, trayQuickNow, tray, windowShown)
    }
    // Keyed only on liveness, so trayStop reruns just when the app gains or loses its last OS
    // media handle or tray.
    LaunchedEffect(anyLive) {
        trayStop(anyLive, trayResume, lib, playback, volume, osMedia, recording, trayQuickNow, tray, windowShown)
    }

    val trayOpenHost =
        remember {
            // playMyLatest toggles only when nothing is playing, so a repeated request never
            // pauses playback.
            OpenHost(
                hasOne = { trayHostOpen(playback) },
                play = { trayPlayItem(playback, it) },
                openPodcast = { },
                openLabel = { trayOpenLabel(it) },
                playMyLatest = { if (playback.now?.playing != true) playback.toggle() },
            )
        }
    DisposableEffect(Unit) { trayEffect(tray, this) }

    // remember with no keys keeps one lambda instance. The LaunchedEffect(Unit) below captures it
    // once, so it must never need a fresh copy.
    val trayCommand: (TrayCommand) -> Unit = remember { { onTrayCommand(recording, quitNow, openRecordingsHook, playback, modeState, panel, tray, windowShown, quitAsk, raiseTick, it) } }
    val trayPick: (String) -> Unit = remember { { onTrayPick(lib, trayQuickNow, playback, home, trayOpenHost, it) } }
    val trayMenu = remember { TrayMenuState { trayMenuSelect(it) } }
    // Started once. Everything it needs is passed in as stable references and state holders.
    LaunchedEffect(Unit) { trayMenuSync(lib, downloads, podcast, transcripts, recording, tray, trayLive, modeState, windowShown, panel, notifierRef, trayCommand, trayPick, trayMenu, strings) }
    // The custom tray menu window is composed only on Windows and only while a tray is live.
    if (chromePlatform == ChromePlatform.WINDOWS && trayLive.value) {
        TrayMenuWindow(trayMenu, strings, loader, chromePlatform, { menuActionHandler(trayPick, trayCommand, it) }, trayCommand, { menuTextHandler(it) })
    }

    /* Keyed: toggling the mode recreates the Window with the new chrome and position */
    val windowIcon = remember { com.talsatix.desktop.platform.WmClass.windowIcon() }
    // Keyed on panel mode so that flipping it discards this Window and its remembered state. Size,
    // position and chrome are then computed afresh for the new mode, because rememberWindowState
    // only reads its arguments when first created.
    key(modeState.effective == WindowMode.PANEL) {
        val panelMode = modeState.effective == WindowMode.PANEL
        val chrome = if (panelMode) panelChromeFlags(chromePlatform, translucent) else windowChrome
        // A headless environment has no screen to query, so a fixed 1920 by 1080 work area is
        // used. Otherwise maximumWindowBounds leaves out space taken by the desktop's own bars.
        val workArea = if (java.awt.GraphicsEnvironment.isHeadless()) java.awt.Rectangle(0, 0, 1920, 1080) else java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        /* The restored wide size is fitted to the work area. */
        val startWide = modeState.wide && !panelMode
        // With windowHeightDp = 640 the non-wide window is 480 by 640 dp.
        val size: DpSize =
                if (startWide) {
                    // prefsRef is read only when this key block is first composed. Later changes
                    // to the saved bounds do not move a window that already exists.
                    prefsRef.get()
                        .wideBounds
                        .run { WindowPrefs.wideSize(this, workArea.width, workArea.height) }
                        .let { (w, h) -> DpSize(w.dp, h.dp) }
                } else {
                    /* Fixed width (480); the height comes from [windowHeightDp]. */
                    DpSize(480.dp, windowHeightDp.dp)
                }
        /* Position: saved per mode. A missing or off-screen position falls back to the
         * centre (wide) or the OS default. */
        val position: WindowPosition = if (panelMode) WindowPosition.PlatformDefault
        else {
            // Declared without values and assigned exactly once inside let, which Kotlin accepts
            // for definite assignment.
            val x: Int?
            val y: Int?
            if (startWide) {
                // A wide window restores from the wide bounds, and a normal window from the
                // top-level saved position. The two are stored separately.
                prefsRef.get().wideBounds.let { x = it.x; y = it.y }
            } else {
                prefsRef.get().let { x = it.x; y = it.y }
            }
            (if (x != null && y != null) windowPositionIfOnScreen(x, y) else null)
                ?: if (startWide) WindowPosition.Aligned(Alignment.Center)
                else WindowPosition.PlatformDefault
        }
        // Always floating, so a maximized or fullscreen placement is never restored.
        val placement = WindowPlacement.Floating
        val windowState = rememberWindowState(placement = placement, position = position, size = size)
        /* Keep on top toggle for the header menu. */
        val keepItem =
                HeaderItem(OcStr.desktop_window_keep_on_top, "chrome.window.keepOnTop", checked = modeState.keepOnTop) {
                    // The new value is worked out before it is stored, so the log line shows what
                    // was chosen: 1 for on, 0 for off.
                    val on = !modeState.keepOnTop
                    modeState.chooseKeepOnTop(on); OcLog.line("OcWindow", "keepOnTop=${if (on) 1 else 0}")
                }
        /* Mode switch: detach from panel / attach to tray. Without a live tray there
         * is nowhere to attach */
        val modeItems: List<HeaderItem> = when {
            // Panel mode offers no keep-on-top item because the panel is always on top anyway.
            panelMode -> listOf(HeaderItem(OcStr.desktop_window_detach, "chrome.mode.detach") { switchMode(windowShown, modeState, panel, WindowMode.WINDOW) })
            // Attach is offered only when panels are supported and a tray is live.
            modeState.supported && trayLive.value -> listOf(keepItem, HeaderItem(OcStr.desktop_window_attach, "chrome.mode.attach") { switchMode(windowShown, modeState, panel, WindowMode.PANEL) })
            else -> listOf(keepItem)
        }
        Window(
            /* Close = hide to tray when a tray peer exists */
            onCloseRequest = {
                if (panelMode) panel.hide(HideReason.COMMAND)
                else when (closeAction(trayLive.value)) {
                    // Hiding leaves the application running, and a live tray is where it can be
                    // reopened from.
                    CloseAction.HIDE -> windowShown.value = false
                    else -> applicationScope.exitApplication()
                }
            },
            state = windowState,
            visible = windowShown.value,
            title = "TalsaTix",
            icon = windowIcon,
            undecorated = chrome.undecorated,
            transparent = chrome.transparent,
            resizable = false,
            /* The panel always stays on top */
            alwaysOnTop = panelMode || modeState.keepOnTop,
            /* Back handling runs before the focused content sees the key */
            onPreviewKeyEvent = { backPreviewKeys(back, panelMode, applicationScope, panel, it) },
            /* Keyboard shortcuts */
            onKeyEvent = { keyEventHandler(historyInput, shortcuts, it) },
        ) {
            windowContent(
                videoWindow,
                desktopVideo,
                videoSession,
                panelMode,
                panel,
                windowState,
                chromePlatform,
                videoResolver,
                raiseTick,
                windowShown,
                prefsRef,
                dirs,
                modeState,
                devPlay,
                playback,
                startNs,
                gallery,
                locale,
                exitAfterMs,
                applicationScope,
                shortcuts,
                app,
                devPlayFirst,
                home,
                devEsc,
                back,
                capture,
                captureMs,
                strings,
                loader,
                siteOpener,
                chrome,
                historyInput,
                modeItems,
                workArea,
                windowHeightDp,
                trayLive,
                latestTick,
                youTick,
                recordingsTick,
                recording,
                lib,
                you,
                downloads,
                podcast,
                recordFlow,
                volume,
                history,
                quitAsk,
                engine,
                quitNow,
            )
        }
    }
}
