/*
 * Renders a keyboard-shortcut reference as a lambda that runs inside a ColumnScope: a themed
 * title, then one row for each entry of KEY_ROWS. Each row splits its width between a group of key
 * caps and a localized description. All visible text is looked up through ocString from OcStr ids,
 * except key glyphs.
 */
package com.talsatix.desktop.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Storing the lambda in a val on an object means it is built once, and every caller reuses the
 * same instance.
 */
internal object ComposableSingletonsShortcuts {
    // Bottom sheet content: title followed by one row per shortcut (key caps, then description).
    val shortcutsSheetContent: @Composable ColumnScope.() -> Unit = {
        Text(
            ocString(OcStr.desktop_keys_title),
            modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge
        )
        for (row in KEY_ROWS) {
            // The keys row is vertically centered against the description, so a description that
            // wraps stays aligned with its keys.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = OcDimens.screenPadding, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both children are weighted, so the width left after the smallGap spacing is
                // split 40/60. For example, 400dp leaves 160dp for keys and 240dp for the label.
                Row(
                    modifier = Modifier.weight(0.4f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // If both word and glyph are null, an empty string is passed, so a blank cap
                    // is still drawn for that key.
                    for (k in row.keys) {
                        // Prefer the localized key name, fall back to the glyph.
                        KeyCap(k.word?.let { ocString(it) } ?: k.glyph ?: "")
                    }
                }
                Text(
                    ocString(row.label),
                    modifier = Modifier.weight(0.6f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
