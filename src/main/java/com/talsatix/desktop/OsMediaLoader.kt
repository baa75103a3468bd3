/*
 * Builds the operating system media integration away from the main thread and stores it in shared
 * Compose state, so anything reading osMedia sees the new integration. The os.name property and
 * environment lookup choose the integration. It also gets three callbacks: one for incoming media
 * commands, one for logging, and one that brings the window forward.
 */
package com.talsatix.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.media.MediaCommand
import com.talsatix.desktop.media.OsMedia
import com.talsatix.desktop.media.osMediaFor
import com.talsatix.desktop.media.runCommand
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.WindowModeState

import kotlinx.coroutines.CompletableDeferred

class OsMediaLoader(
    private val osMedia: MutableState<OsMedia>,
    private val volume: DesktopVolume,
    private val playback: DesktopPlayback,
    private val modeState: WindowModeState,
    private val panel: PanelController,
    private val raiseTick: MutableIntState,
    private val windowShown: MutableState<Boolean>,
) {
    /** Waits one frame, then builds the OS media integration on the auth thread and
     *  publishes it into [osMedia]; its commands are run back on the main thread. */
    suspend fun load() {
        // Suspends until the next frame before any building begins.
        withFrameNanos {}
        // Carries the result from the auth thread back to this coroutine, which suspends on it
        // rather than blocking a thread.
        val built = CompletableDeferred<OsMedia>()
        OcThreads.auth.execute {
            built.complete(
                osMediaFor(
                    System.getProperty("os.name"),
                    System::getenv,
                    { c ->
                        OcThreads.main.execute {
                            // Volume commands only set the shared volume level, converted to
                            // Float; every other command goes to playback with source tag os.
                            if (c is MediaCommand.SetVolume) {
                                volume.level = c.volume.toFloat()
                            } else {
                                runCommand(playback, c, "os") { OcLog.line("OcPlay", it) }
                            }
                        }
                    },
                    { OcLog.line("OcMedia", it) },
                    { showWindow(modeState, panel, raiseTick, windowShown, null) },
                ),
            )
        }
        // The integration becomes visible to readers of osMedia only at this assignment, after
        // await resumes.
        osMedia.value = built.await()
    }
}
