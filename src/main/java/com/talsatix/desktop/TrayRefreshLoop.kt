package com.talsatix.desktop

import androidx.compose.runtime.MutableState
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.media.OsMedia
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.tray.Tray
import com.talsatix.desktop.tray.TrayQuick
import com.talsatix.desktop.tray.TrayResume
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

/**
 * The tray's freshness loop: while any show is live, pushes the OS
 * now-playing state every second and refreshes the tray's resume hint
 * every 30 seconds. No-op when nothing is live.
 */
internal suspend fun trayRefreshLoop(
    anyLive: Boolean,
    trayResume: TrayResume,
    lib: DesktopLibrary,
    playback: DesktopPlayback,
    volume: DesktopVolume,
    osMedia: MutableState<OsMedia>,
    recording: DesktopRecording?,
    trayQuickNow: AtomicReference<TrayQuick>,
    tray: MutableState<Tray>,
    windowShown: MutableState<Boolean>,
) {
    // anyLive is read once, so a show going live later does not start this loop.
    if (!anyLive) return
    var n = 0
    while (true) {
        // The first push comes one second in; cancelling the coroutine ends the loop here.
        delay(1_000)
        // At n = 30, 60, … the resume hint is refreshed before that tick's push.
        n++
        if (n % 30 == 0) trayResume.refresh(lib.library.view)
        osPush(playback, volume, osMedia, lib, trayResume, recording, trayQuickNow, tray, windowShown)
    }
}
