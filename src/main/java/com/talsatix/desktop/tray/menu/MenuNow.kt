package com.talsatix.desktop.tray.menu

/** What is playing. */
data class MenuNow(val title: String, val artist: String?)
