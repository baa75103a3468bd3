package com.talsatix.desktop.tray.awt

import com.talsatix.desktop.tray.TrayEntry
import com.talsatix.ui.strings.OcStr

/** [TrayEntry] tree → neutral [AwtItem] tree (dividers explicit). Labels are
 *  passed through [awtLabel] so the AWT menu gets plain characters. */
fun awtMenuSpec(entries: List<TrayEntry>, text: (OcStr, List<Any>) -> String): List<AwtItem> {
    // Literal text wins over the localized label, and an entry with neither gets an empty label.
    return entries.map { e ->
        val label = awtLabel(e.text ?: e.label?.let { text(it, e.args) } ?: "")
        when {
            // Divider is tested first, so a divider with children still becomes a plain separator.
            e.divider -> AwtItem.Separator
            e.children.isNotEmpty() ->
                AwtItem.Sub(e.id, label, e.enabled, awtMenuSpec(e.children, text))
            else ->
                AwtItem.Action(e.id, label, e.enabled, e.command, e.pick)
        }
    }
}

/**
 * AWT-popup-safe label: replaces typographic punctuation and non-breaking
 * spaces with plain ASCII equivalents, and drops format characters
 * (general category Cf).
 */
fun awtLabel(s: String): String {
    // Capacity is only a starting size: an ellipsis becomes three dots, so "a…" yields "a...".
    val out = StringBuilder(s.length)
    for (c in s) {
        when (c) {
            '\u00a0', '\u202f' -> out.append(' ')
            '\u2014', '\u2013' -> out.append('-')
            '\u2018', '\u2019' -> out.append('\'')
            '\u201c', '\u201d' -> out.append('"')
            '\u2026' -> out.append("...")
            else -> when (Character.getType(c)) {
                // Dropped outright, not replaced by a space.
                Character.FORMAT.toInt() -> Unit
                else -> out.append(c)
            }
        }
    }
    return out.toString()
}
