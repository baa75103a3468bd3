/*
 * Keeps the video session's volume in step with the desktop volume level and mute state.
 */
package com.talsatix.desktop

import androidx.compose.runtime.snapshotFlow
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.audio.videoVolumePercent
import com.talsatix.shared.video.VideoSession

internal suspend fun volumeEffect(volume: DesktopVolume, videoSession: VideoSession) {
    // Level and mute fold into one value, so only a change that alters that value is emitted.
    snapshotFlow { videoVolumePercent(volume.level, volume.muted) }
        .collect(VolumeCollector(videoSession))
}
