package com.talsatix.desktop.tray.menu

/** Where the keyboard is and what is open. */
data class NavState(
    val focus: MenuFocus? = null,
    val expanded: Int? = null,
    val slot: Int = 1,
)
