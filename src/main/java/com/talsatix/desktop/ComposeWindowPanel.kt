/*
 * Adapts compose window state to the PanelWindow interface: showAt places and shows the window,
 * then increments raiseTick, which raiseWindowWhenRequested checks before raising.
 */
package com.talsatix.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.talsatix.desktop.shell.panel.PanelWindow
import java.awt.Rectangle

/** The PanelWindow the controller drives, backed by compose window state. */
internal class ComposeWindowPanel(
    private val windowShown: MutableState<Boolean>,
    private val windowState: WindowState,
    private val raiseTick: MutableIntState,
) : PanelWindow {
    override val shown: Boolean get() = windowShown.value

    override fun showAt(b: Rectangle) {
        // Rectangle numbers are taken directly as dp, so a width of 400 becomes 400.dp.
        windowState.size = DpSize(b.width.dp, b.height.dp)
        windowState.position = WindowPosition(b.x.dp, b.y.dp)
        windowShown.value = true
        // raise after placement
        raiseTick.intValue++
    }

    override fun hide() {
        // Size, position and raiseTick stay as they were until the next showAt.
        windowShown.value = false
    }
}
