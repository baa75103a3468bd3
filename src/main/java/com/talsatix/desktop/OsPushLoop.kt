/*
 * Drives tray and OS media updates from Compose snapshot state. A snapshot flow watches playback,
 * volume and library state, and an OsPushCollector handles each emission. run stays suspended for
 * as long as collection continues, so the calling coroutine is occupied until it is cancelled.
 */
package com.talsatix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.media.OsMedia
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.tray.Tray
import com.talsatix.desktop.tray.TrayQuick
import com.talsatix.desktop.tray.TrayResume

import java.util.concurrent.atomic.AtomicReference

class OsPushLoop(
    private val anyLive: Boolean,
    private val playback: DesktopPlayback,
    private val volume: DesktopVolume,
    private val lib: DesktopLibrary,
    private val trayResume: TrayResume,
    private val osMedia: MutableState<OsMedia>,
    private val recording: DesktopRecording?,
    private val trayQuickNow: AtomicReference<TrayQuick>,
    private val tray: MutableState<Tray>,
    private val windowShown: MutableState<Boolean>,
) {
    /** While anything is live, re-pushes tray and OS media state whenever the playback
     * state, the volume and mute pair, or the library view and latest UI change. */
    suspend fun run() {
        // When nothing is live, run returns at once and no push ever happens.
        if (anyLive) {
            // snapshotFlow reruns this block when any snapshot state it read changes and emits
            // only values unequal to the previous one. Equality of the Triple and its Pairs
            // therefore decides when a push happens.
            snapshotFlow {
                Triple(
                    playback.now,
                    volume.level to volume.muted,
                    lib.library.view to lib.latest.ui,
                )
            }.collect(
                OsPushCollector(
                    trayResume,
                    lib,
                    playback,
                    volume,
                    osMedia,
                    recording,
                    trayQuickNow,
                    tray,
                    windowShown,
                ),
            )
        }
    }
}
