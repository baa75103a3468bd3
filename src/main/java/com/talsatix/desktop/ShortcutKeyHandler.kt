package com.talsatix.desktop

import androidx.compose.ui.input.key.KeyEvent
import com.talsatix.desktop.shell.HistoryInput
import com.talsatix.desktop.shell.ShortcutsHandle

/** Key events go to the history input first, then to the app shortcuts. */
internal class ShortcutKeyHandler(
    private val historyInput: HistoryInput,
    private val shortcuts: ShortcutsHandle,
) : (KeyEvent) -> Boolean {
    /**
     * The || short-circuits, so the shortcuts never see an event the history input consumed.
     */
    override fun invoke(it: KeyEvent): Boolean =
        historyInput.onKey(it) || shortcuts.onKey(it)
}
