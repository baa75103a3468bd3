package com.talsatix.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.window.ApplicationScope
import com.talsatix.desktop.shell.panel.HideReason
import com.talsatix.desktop.shell.panel.PanelController

/** ESC is offered to the back dispatcher first; if nothing consumes it and
 * the app is in panel mode, the panel is hidden (not closed).
 */
internal class EscapeKeyHandler(
    private val back: DesktopOcBack,
    private val panelMode: Boolean,
    private val application: ApplicationScope,
    private val panel: PanelController,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown is handled, so the matching KeyUp is reported as not consumed.
     */
    override fun invoke(it: KeyEvent): Boolean =
        if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
            // A back step that consumes ESC takes priority over hiding the panel.
            if (back.dispatch()) {
                true
            } else if (panelMode) {
                panel.hide(HideReason.ESC)
                true
            } else {
                // Outside panel mode an unconsumed ESC is left for other handlers.
                false
            }
        } else {
            false
        }
}
