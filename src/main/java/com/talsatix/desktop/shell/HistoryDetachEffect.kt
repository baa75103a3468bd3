/*
 * Detaches the navigation from the desktop history when this effect leaves the composition.
 */
package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.talsatix.app.ui.FrameNav

@Composable
internal fun historyDetachEffect(history: DesktopHistory, nav: FrameNav) = DisposableEffect(Unit) {
    onDispose { history.detach(nav) }
}
