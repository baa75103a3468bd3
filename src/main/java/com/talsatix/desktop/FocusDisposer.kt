package com.talsatix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import com.talsatix.desktop.shell.panel.PanelController
import java.awt.event.WindowFocusListener

/** Unbinds the panel and detaches the focus listener when the window leaves the composition. */
class FocusDisposer(
    private val panel: PanelController,
    private val scope: FrameWindowScope,
    private val focusListener: WindowFocusListener,
) : DisposableEffectResult {
    /**
     * Panel is unbound first, then the focus listener is removed. The removal needs the exact
     * instance that was added.
     */
    override fun dispose() {
        panel.unbind()
        scope.window.removeWindowFocusListener(focusListener)
    }
}
