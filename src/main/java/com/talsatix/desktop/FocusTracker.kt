package com.talsatix.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.ownedBy
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Feeds window focus changes to the panel controller. Losing focus to a
 * window owned by this one is not reported as focus loss.
 */
internal class FocusTracker(
    private val panel: PanelController,
    private val thisWindow: FrameWindowScope,
) : WindowAdapter() {
    override fun windowGainedFocus(e: WindowEvent) = panel.focusGained()

    override fun windowLostFocus(e: WindowEvent) {
        // When focus moves to a window owned by this one, focusLost is never called, so the panel
        // keeps its focused state.
        if (!ownedBy(e.oppositeWindow, thisWindow.window)) {
            panel.focusLost()
        }
    }
}
