package com.talsatix.desktop.tray

import com.talsatix.ui.strings.OcStr

/** One node of the Tray structure. A leaf carries [command] (+ [enabled]); a
 * submenu carries [children]. [id] identifies the item. */
data class TrayEntry(
    val id: Int,
    /** A catalog entry, resolved at render time with [args] against the
     * current language. Null when the text is fixed. */
    val label: OcStr?,
    /** The fixed label text, used in preference to [label]. */
    val text: String?,
    val enabled: Boolean,
    val divider: Boolean,
    val command: TrayCommand?,
    val children: List<TrayEntry> = emptyList(),
    /** The pick key of a picker submenu leaf; null on everything else. */
    val pick: String? = null,
    /** [label]'s substitutions, empty when none. */
    val args: List<Any> = emptyList(),
)
