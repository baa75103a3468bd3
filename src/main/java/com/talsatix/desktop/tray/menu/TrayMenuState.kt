/*
 * Holds Compose-observable state for a drawn tray menu, fed through DrawnMenuSink with entries and
 * open requests. Opening resets navigation, records the position and bumps openTick, while close
 * only clears openAt.
 */
package com.talsatix.desktop.tray.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.desktop.tray.TrayEntry

class TrayMenuState(private val log: (String) -> Unit = {}) : DrawnMenuSink {
    var entries by mutableStateOf<List<TrayEntry>>(emptyList()); private set

    var openAt by mutableStateOf<java.awt.Point?>(null); private set

    /** Bumped on every open so a reopen is observable even when `openAt` does not change. */
    var openTick by mutableIntStateOf(0); private set

    var nav by mutableStateOf(NavState())
    override fun entries(e: List<TrayEntry>) { entries = e }

    override fun open(at: java.awt.Point) {
        // An open request with no entries leaves the position, tick and navigation state
        // untouched.
        if (entries.isEmpty()) { log("open ignored reason=EMPTY"); return }
        // A fresh NavState makes each open start with no focus, slot and expansion left over from
        // the last one.
        nav = NavState()
        openAt = at
        openTick += 1
    }

    fun close() { openAt = null }
}
