/*
 * Reports the playing state to the video session's audio handling each time it changes, until
 * cancelled.
 */
package com.talsatix.desktop

import androidx.compose.runtime.snapshotFlow
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.video.VideoSession

internal suspend fun playingFlowEffect(playback: DesktopPlayback, videoSession: VideoSession) {
    // No current item counts as not playing.
    snapshotFlow { playback.now?.playing ?: false }
        .collect(AudioChangedCollector(videoSession))
}
