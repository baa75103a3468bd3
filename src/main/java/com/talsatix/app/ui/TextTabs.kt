/*
 * Draws a row of text tabs with one marked as selected, named for screen readers, and reporting
 * taps by index.
 */
package com.talsatix.app.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** A row of text tabs, [selected] marked; [desc] names the row for screen readers. */
@Composable
fun TextTabs(labels: List<String>, selected: Int, desc: String, onSelect: (Int) -> Unit) {
    // A tap reports the tapped index; the caller maps it back to its own item list.
    TabRow(selectedTabIndex = selected, modifier = Modifier.semantics { contentDescription = desc }) {
        labels.forEachIndexed { i, label ->
            Tab(selected = i == selected, onClick = { onSelect(i) }, text = { Text(label) })
        }
    }
}
