package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable

import com.talsatix.shared.nav.Screen

/**
 * Extension point: lets a host register its own desktop screens, rendered with a
 * [ScreenCtx].
 */
interface DesktopScreens {
    /** True when this module renders [screen]. */
    fun hosts(screen: Screen): Boolean
    /** Render [screen] within [ctx]. */
    @Composable fun Content(screen: Screen, ctx: ScreenCtx)
}
