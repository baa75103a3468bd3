package com.talsatix.desktop.tray.menu

import com.talsatix.desktop.tray.TrayCommand

/** A row of the menu. */
sealed interface MenuRow {
    /** A submenu parent with its child actions. */
    data class Section(val id: Int, val label: String, val children: List<Action>) : MenuRow

    data object Rule : MenuRow

    /**
     * A leaf row; command and pick are both optional, and enabled is a separate flag.
     */
    data class Action(
        val id: Int,
        val label: String,
        val enabled: Boolean,
        val command: TrayCommand?,
        val pick: String?,
    ) : MenuRow
}
