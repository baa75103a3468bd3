/*
 * On leaving the composition, clears the shortcuts' handler; an already-null handler is not
 * reassigned.
 */
package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun shortcutsClearEffect(shortcuts: ShortcutsHandle) = DisposableEffect(Unit) {
    onDispose { if (shortcuts.handler != null) shortcuts.handler = null }
}
