package com.talsatix.desktop

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.UiWatchdog
import com.talsatix.desktop.platform.WindowPrefs
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.shell.chrome.trackWindowGeometry
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.video.DesktopVideo
import com.talsatix.desktop.video.canvasId
import java.awt.EventQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// One-shot open procedure on the window scope: geometry tracking (not in panel mode), dev
// playback, first-frame timing, the UI watchdog (armed with a re-aim of the video embed),
// and the optional timed self-exit.
internal suspend fun CoroutineScope.windowOpenEffect(
    panelMode: Boolean,
    frameWindowScope: FrameWindowScope,
    prefsRef: AtomicReference<WindowPrefs>,
    dirs: AppDirs,
    devPlay: String?,
    startNs: Long,
    gallery: Boolean,
    locale: String,
    exitAfterMs: Long?,
    applicationScope: ApplicationScope,
    modeState: WindowModeState,
    playback: DesktopPlayback,
    desktopVideo: DesktopVideo,
) {
    // Panel mode skips geometry tracking. The wide flag is read through a lambda, not fixed when
    // the window opens.
    if (!panelMode) trackWindowGeometry(frameWindowScope.window, this, prefsRef, dirs.local) { modeState.wide }
    if (devPlay != null) playDev(playback, devPlay)
    // Wait for the first frame, then log the time measured from JVM start.
    withFrameNanos { }
    // Integer division truncates to whole milliseconds, e.g. 1_234_567_890 ns logs 1234.
    println(
        "OcDesktop window opened screen=" + (if (gallery) "gallery" else "home") +
            " locale=" + locale +
            " w=" + frameWindowScope.window.width + " h=" + frameWindowScope.window.height +
            " renderer=" + frameWindowScope.window.renderApi +
            " jvmToFirstFrameMs=" + ((System.nanoTime() - startNs) / 1_000_000),
    )
    // The watchdog's callback aims the video embed at the window's canvas on the EDT.
    UiWatchdog.startFor(dirs.logs) {
        // The canvas id is read inside the posted task, so each call aims at the window's canvas
        // as it is at that time.
        EventQueue.invokeLater { desktopVideo.embed.target(canvasId(frameWindowScope.window)) }
    }
    // Null means no self-exit. A zero or negative delay exits at once. Cancelling this coroutine
    // during the delay also cancels the exit.
    if (exitAfterMs != null) {
        delay(exitAfterMs)
        applicationScope.exitApplication()
    }
}
