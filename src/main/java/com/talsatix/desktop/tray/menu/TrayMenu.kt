package com.talsatix.desktop.tray.menu

/** The tray menu model: the playback cards come from the fixed slots, everything else is one ordered list. */
data class TrayMenu(val now: MenuNow?, val transport: MenuTransport?, val rows: List<MenuRow>)
