/*
 * Keeps a set of owners holding text focus, so active stays true until every owner has reported
 * losing focus.
 */
package com.talsatix.desktop.shell

import com.talsatix.app.ui.TextFocusSink

/**
 * Tracks which owners currently hold text focus.
 */
public class TextFocusTracker : TextFocusSink {
    private val focused = HashSet<Any>()

    public val active: Boolean get() = focused.isNotEmpty()

    override fun set(owner: Any, focused: Boolean) {
        // Repeated gains collapse in the set, and losing focus for an unknown owner is a no-op.
        if (focused) this.focused.add(owner) else this.focused.remove(owner)
    }
}
