package com.talsatix.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.window.FrameWindowScope

/** Raise the shown window once a raise was requested: restore it from the
 * minimized state first, then bring it to the front and focus it. In panel
 * mode this waits one frame first.
 */
internal suspend fun raiseWindowWhenRequested(
    raiseTick: MutableIntState, windowShown: MutableState<Boolean>, panelMode: Boolean,
    thisWindow: FrameWindowScope,
) {
    // A tick of zero means no raise was ever requested. The tick is not reset here.
    if (raiseTick.intValue > 0 && windowShown.value) {
        // The one-frame wait lets the placement from showAt take effect before the window is
        // raised.
        if (panelMode) withFrameNanos {}
        // The frame is restored from minimized first, so toFront and requestFocus act on a normal
        // frame.
        thisWindow.window.extendedState = java.awt.Frame.NORMAL
        thisWindow.window.toFront()
        thisWindow.window.requestFocus()
    }
}
