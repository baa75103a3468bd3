package com.talsatix.desktop.tray

import com.talsatix.shared.player.PlayableItem

/** The tray's submenu feeds. [items] maps row keys to their playable items. */
data class TrayQuick(
    val recents: List<QuickRow> = emptyList(),
    val favourites: List<QuickRow> = emptyList(),
    val resume: ResumeRow? = null,
    /** "Latest playing" rows, shown in their own submenu above Recents/Favourites. */
    val latest: List<QuickRow> = emptyList(),
    val items: Map<String, PlayableItem> = emptyMap(),
    /** Whether the Recordings row is shown. */
    val recordings: Boolean = false,
) {
    /**
     * EMPTY is the default for trayEntries. It gives placeholder-only submenus, no resume row and
     * no Recordings row.
     */
    companion object {
        val EMPTY = TrayQuick()
    }
}
