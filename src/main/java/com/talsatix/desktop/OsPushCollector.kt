/*
 * Receives each combined change of playback, volume and library state and pushes the current state
 * out to the tray and OS media. The emitted triple itself is never read and only acts as a
 * trigger. The values pushed are read fresh from the held library, playback and volume objects.
 */
package com.talsatix.desktop

import androidx.compose.runtime.MutableState

import com.talsatix.app.library.LatestUi
import com.talsatix.app.store.LibraryView
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.media.OsMedia
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.tray.Tray
import com.talsatix.desktop.tray.TrayQuick
import com.talsatix.desktop.tray.TrayResume
import com.talsatix.shared.player.NowState

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.FlowCollector

class OsPushCollector(
    private val trayResume: TrayResume,
    private val lib: DesktopLibrary,
    private val playback: DesktopPlayback,
    private val volume: DesktopVolume,
    private val osMedia: MutableState<OsMedia>,
    private val recording: DesktopRecording?,
    private val trayQuickNow: AtomicReference<TrayQuick>,
    private val tray: MutableState<Tray>,
    private val windowShown: MutableState<Boolean>,
) : FlowCollector<Triple<NowState?, Pair<Float, Boolean>, Pair<LibraryView, LatestUi>>> {
    override suspend fun emit(
        value: Triple<NowState?, Pair<Float, Boolean>, Pair<LibraryView, LatestUi>>,
    ) {
        // Resume entries are rebuilt from the current library view before osPush runs, and osPush
        // is handed the same trayResume.
        trayResume.refresh(lib.library.view)
        osPush(playback, volume, osMedia, lib, trayResume, recording, trayQuickNow, tray, windowShown)
    }
}
