package com.talsatix.desktop.shell

import androidx.compose.ui.input.key.KeyEvent

/**
 * Holds the clipboard, the text-focus tracker and the currently installed key
 * handler for the shortcuts.
 */
class ShortcutsHandle(
    /** Clipboard that copied links are written to. */
    val clipboard: LinkClipboard,
    /** Tracks whether a text field has focus. */
    val textFocus: TextFocusTracker = TextFocusTracker(),
) {
    /** The installed key handler; null while none is installed. */
    var handler: ((KeyEvent) -> Boolean)? = null

    /** Routes a key event to the current handler; false when there is none. */
    fun onKey(e: KeyEvent): Boolean = handler?.invoke(e) ?: false
}
