package com.talsatix.desktop.shell.panel

import java.awt.Rectangle

/** The one window the panel lives in. */
interface PanelWindow {
    /**
     * The controller reads this to decide whether toggle hides and whether hide acts.
     */
    val shown: Boolean
    fun showAt(b: Rectangle)
    fun hide()
}
