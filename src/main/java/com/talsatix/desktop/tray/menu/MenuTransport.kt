package com.talsatix.desktop.tray.menu

/** What the three transport controls are allowed to do. */
data class MenuTransport(
    val playing: Boolean,
    val canPrevious: Boolean,
    val canNext: Boolean,
)
