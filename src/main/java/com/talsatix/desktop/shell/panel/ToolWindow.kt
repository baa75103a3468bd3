package com.talsatix.desktop.shell.panel

import java.awt.Window

/**
 * Marks [window] as `Window.Type.UTILITY` when (and ONLY when) it is not yet displayable.
 * The `isDisplayable` guard keeps `setType` from ever touching an already-created window.
 *
 * Returns true iff `setType(UTILITY)` was applied. Logs one line through [log] telling
 * which branch was taken.
 */
fun markToolWindow(window: Window, log: (String) -> Unit): Boolean {
    if (window.isDisplayable) {
        log("type=default reason=DISPLAYABLE")
        return false
    }
    // AWT allows setting the type only before the window becomes displayable, hence the guard
    // above.
    window.type = Window.Type.UTILITY
    log("type=UTILITY")
    return true
}

/** True iff [w] is [root] or a descendant of it via the owner chain. */
fun ownedBy(w: Window?, root: Window): Boolean {
    var c = w
    while (c != null) {
        // Identity match, so a distinct window never counts as root.
        if (c === root) return true
        // Ends at a window with no owner; a null start returns false.
        c = c.owner
    }
    return false
}
