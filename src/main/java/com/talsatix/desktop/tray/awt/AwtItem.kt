package com.talsatix.desktop.tray.awt

import com.talsatix.desktop.tray.TrayCommand

/** A toolkit-neutral menu-item description, built from the tray entries and
 *  turned into AWT menus separately. Dividers are explicit
 *  [AwtItem.Separator] items. */
sealed interface AwtItem {
    /**
     * When both are set, a click sends only pick; with neither set, the item does nothing.
     */
    data class Action(
        val id: Int,
        val label: String,
        val enabled: Boolean,
        val command: TrayCommand?,
        val pick: String?,
    ) : AwtItem

    /**
     * Carries no id or label.
     */
    data object Separator : AwtItem

    data class Sub(
        val id: Int,
        val label: String,
        val enabled: Boolean,
        val children: List<AwtItem>,
    ) : AwtItem
}
