package com.talsatix.desktop.tray.menu

/** Where the keyboard is. */
sealed interface MenuFocus {
    data class Row(val id: Int) : MenuFocus
    /**
     * Keyboard focus on the transport controls, not on any row.
     */
    data object Transport : MenuFocus
}
