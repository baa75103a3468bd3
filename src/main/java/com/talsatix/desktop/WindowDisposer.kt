package com.talsatix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Window
import java.awt.event.ComponentListener
import java.awt.event.WindowStateListener
import java.util.concurrent.atomic.AtomicReference

/**
 * Detaches the window listeners and, identity-safely (so a later mount's slot is
 * untouched), clears this mount's video-window slot when the shell leaves the composition.
 */
class WindowDisposer(
    private val scope: FrameWindowScope,
    private val stateListener: WindowStateListener,
    private val componentListener: ComponentListener,
    private val videoWindow: AtomicReference<Window?>,
) : DisposableEffectResult {
    /**
     * Removal needs the same listener instances that were added, or they stay attached.
     */
    override fun dispose() {
        scope.window.removeWindowStateListener(stateListener)
        scope.window.removeComponentListener(componentListener)
        // Clears the slot only if it still holds this window, so a newer mount's window survives.
        videoWindow.compareAndSet(scope.window, null)
    }
}
