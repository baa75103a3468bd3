package com.talsatix.desktop

import com.talsatix.desktop.video.DesktopVideo
import kotlinx.coroutines.flow.FlowCollector

// Forwards the app's full-video state to the desktop video.
internal class FullscreenCollector(private val desktopVideo: DesktopVideo) : FlowCollector<Boolean> {
    /**
     * Each value is forwarded in order. The next one waits until onApp returns.
     */
    override suspend fun emit(value: Boolean) {
        desktopVideo.full.onApp(value)
    }
}
