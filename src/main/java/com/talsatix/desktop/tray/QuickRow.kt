package com.talsatix.desktop.tray

/** A Tray quick-play row: [key] identifies the pick, [subtitle] is optional. */
data class QuickRow(val key: String, val title: String, val subtitle: String?)
