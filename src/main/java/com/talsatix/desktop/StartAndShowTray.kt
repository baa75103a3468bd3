package com.talsatix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.desktop.notify.Notifier
import com.talsatix.desktop.notify.notifierFor
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.WindowMode
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.TrayState
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.transcribe.DesktopTranscripts
import com.talsatix.desktop.tray.Tray
import com.talsatix.desktop.tray.TrayCommand
import com.talsatix.desktop.tray.trayFor
import com.talsatix.desktop.tray.menu.TrayMenuState
import com.talsatix.ui.strings.DesktopOcStrings
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Start the background machinery (downloads, podcast auto/notify, transcripts,
 * recorder and the feeds poller), then build the tray off the UI thread and
 * show either the window or the panel depending on whether the tray is live.
 *
 * The notifier and the tray are built on the auth pool, concurrently with
 * window creation; the recorder starts there once the notifier is set.
 */
internal suspend fun startAndShowTray(
    lib: DesktopLibrary,
    downloads: DesktopDownloads,
    podcast: DesktopPodcast,
    transcripts: DesktopTranscripts,
    recording: DesktopRecording?,
    tray: MutableState<Tray>,
    trayLive: MutableState<Boolean>,
    modeState: WindowModeState,
    windowShown: MutableState<Boolean>,
    panel: PanelController,
    notifierRef: AtomicReference<Notifier>,
    trayCommand: (TrayCommand) -> Unit,
    trayPick: (String) -> Unit,
    trayMenu: TrayMenuState,
    strings: DesktopOcStrings,
) {
    // Wait one frame so the window exists before anything else starts.
    withFrameNanos {}
    // Startup runs in this order once the first frame has been drawn.
    lib.library.invalidate()
    downloads.start()
    podcast.auto.load()
    podcast.notify.load()
    transcripts.start()
    // The feeds poller starts after a 5 second grace.
    OcThreads.sync.schedule(Runnable { podcast.poll.start() }, 5, TimeUnit.SECONDS)
    // Build the per-OS notifier off the main thread.
    OcThreads.auth.execute {
        // notifierRef holds null until this task finishes, so any reader must handle a missing
        // notifier.
        notifierRef.set(notifierFor(
            os = System.getProperty("os.name"),
            env = System::getenv,
            lane = OcThreads.auth,
            log = { OcLog.line("OcNotify", it) },
        ))
        // Recording starts once the notifier is set, as its first tick tells of what was missed
        // while the app was closed. Recording is optional and is skipped when null.
        recording?.start()
    }
    // Build the tray off the UI thread (per-OS differences live in its factory).
    val built = CompletableDeferred<Tray>()
    OcThreads.auth.execute {
        // The drawn menu is only used on Windows.
        built.complete(
            trayFor(
                System.getProperty("os.name"), System::getenv,
                { k, a -> strings.text(k, *a.toTypedArray()) },
                trayCommand,
                hostChanged = { live ->
                    trayLive.value = live
                    modeState.tray = if (live) TrayState.LIVE else TrayState.NONE
                    if (!live) windowShown.value = true
                },
                lane = OcThreads.auth,
                picked = trayPick,
                drawnMenu = trayMenu.takeIf { System.getProperty("os.name").lowercase().startsWith("windows") },
                log = { OcLog.line("OcTray", it) },
            ),
        )
    }
    // Suspends until the auth pool finishes building the tray, so nothing below runs without one.
    val t = built.await()
    tray.value = t
    // Later changes arrive through onLiveChange, which applies the same rules as this startup
    // check.
    trayLive.value = t.live
    modeState.tray = if (t.live) TrayState.LIVE else TrayState.NONE
    // Without a live tray the window is shown whatever the mode. The panel opens only when the
    // tray is live and the effective mode is PANEL.
    if (!t.live) {
        windowShown.value = true
    } else if (modeState.effective == WindowMode.PANEL) {
        panel.show(null)
    }
}
