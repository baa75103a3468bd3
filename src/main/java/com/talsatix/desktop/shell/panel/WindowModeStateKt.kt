@file:JvmName("WindowModeStateKt")

package com.talsatix.desktop.shell.panel

import com.talsatix.desktop.platform.WindowMode

/** Panel only when Panel is stored, the session supports it, and the tray is not known to
 *  be absent; otherwise Window. */
fun effectiveMode(stored: WindowMode, tray: TrayState, supported: Boolean): WindowMode =
    if (stored == WindowMode.PANEL && supported && tray != TrayState.NONE) WindowMode.PANEL
    else WindowMode.WINDOW
