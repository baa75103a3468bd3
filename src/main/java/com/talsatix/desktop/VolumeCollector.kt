/*
 * Passes every emitted volume value straight to the video session's setVolume.
 */
package com.talsatix.desktop

import com.talsatix.shared.video.VideoSession
import kotlinx.coroutines.flow.FlowCollector

internal class VolumeCollector(private val videoSession: VideoSession) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        videoSession.setVolume(value)
    }
}
