package com.talsatix.desktop.tray.sni

import com.talsatix.desktop.tray.TrayCommand

/** One dbusmenu item as the SNI tray exports it: a leaf runs [command] or [pick], a parent has [children]. */
data class SniItem(
    val id: Int,
    val label: String,
    val enabled: Boolean,
    val divider: Boolean,
    val command: TrayCommand?,
    val children: List<SniItem>,
    val pick: String?,
)
