package com.talsatix.desktop.shell

import androidx.compose.ui.input.key.KeyEvent

/** Key handler that forwards key events to [runner]. */
internal fun shortcutKeyHandler(runner: ShortcutRunner): (KeyEvent) -> Boolean = runner::onKey
