package com.talsatix.desktop

import com.talsatix.shared.video.VideoSession
import kotlinx.coroutines.flow.FlowCollector

// Forwards the playing state to the video session's audio handling.
internal class AudioChangedCollector(private val videoSession: VideoSession) : FlowCollector<Boolean> {
    /**
     * Values are forwarded in order. The next one waits until onAudioChanged returns.
     */
    override suspend fun emit(value: Boolean) {
        videoSession.onAudioChanged(value)
    }
}
