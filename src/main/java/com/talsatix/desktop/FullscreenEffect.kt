/*
 * Pushes each distinct value of the full-video presentation flag into the desktop video until
 * cancelled.
 */
package com.talsatix.desktop

import androidx.compose.runtime.snapshotFlow
import com.talsatix.app.player.VideoPresentation
import com.talsatix.desktop.video.DesktopVideo

internal suspend fun fullscreenEffect(desktopVideo: DesktopVideo) {
    snapshotFlow { VideoPresentation.full }
        .collect(FullscreenCollector(desktopVideo))
}
