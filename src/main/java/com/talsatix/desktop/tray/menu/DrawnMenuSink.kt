package com.talsatix.desktop.tray.menu

import com.talsatix.desktop.tray.TrayEntry
import java.awt.Point

/** The drawn menu's side effects. */
interface DrawnMenuSink {
    /** Opens the menu at the given point. */
    fun open(at: Point)

    /** Pushes the current tray entries. */
    fun entries(entries: List<TrayEntry>)
}
