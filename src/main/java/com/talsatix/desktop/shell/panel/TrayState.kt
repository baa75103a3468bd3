package com.talsatix.desktop.shell.panel

/** Whether a system tray is present: not yet known, live, or absent. */
enum class TrayState { PENDING, LIVE, NONE }
