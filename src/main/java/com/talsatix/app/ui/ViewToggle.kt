package com.talsatix.app.ui

import androidx.compose.material3.AssistChip
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** How a list of shows or stations is laid out. */
enum class ListMode { LIST, GRID }

/** Switches between [ListMode]s; the buttons carry the mode names. */
@Composable
fun ViewToggle(mode: ListMode, onChange: (ListMode) -> Unit) {
    SingleChoiceSegmentedButtonRow {
        ListMode.entries.forEachIndexed { i, m ->
            SegmentedButton(
                selected = m == mode,
                onClick = { onChange(m) },
                shape = SegmentedButtonDefaults.itemShape(i, ListMode.entries.size),
            ) { Text(m.name.lowercase().replaceFirstChar { it.uppercase() }) }
        }
    }
}

/** A genre name as a chip; [onClick] opens it. */
@Composable
fun GenreChip(label: String, onClick: () -> Unit = {}) {
    AssistChip(onClick = onClick, label = { Text(label) })
}
