package com.talsatix.desktop.tray

import com.talsatix.desktop.media.OsMediaState

/** A platform tray (menubar) item. */
interface Tray {
    /** Whether the menubar item is actually shown. */
    val live: Boolean

    /** Where a window may be anchored to the item, or `null` when unknown. */
    val anchor: Pair<Int, Int>? get() = null

    /** Re-derive the whole item from live state. [quick] holds the quick-play rows. */
    fun update(s: OsMediaState, windowShown: Boolean, quick: TrayQuick = TrayQuick.EMPTY)

    /** Removes the item and releases its resources. */
    fun close()
}
