package com.talsatix.desktop.tray

import com.talsatix.desktop.media.OsMediaState

/** Headless or disabled: no-op, and never [live]. */
internal object NoTray : Tray {
    /**
     * Constant false, so this tray is never reported as shown.
     */
    override val live = false
    override fun update(
        s: OsMediaState,
        windowShown: Boolean,
        quick: TrayQuick,
    ) {
    }

    override fun close() {}
}
