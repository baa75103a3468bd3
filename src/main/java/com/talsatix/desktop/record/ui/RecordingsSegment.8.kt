package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Clickable "more" icon of a ready row, labelled with the recording's name. */
@Composable
private fun MoreButton(row: RecordingRow, onMore: () -> Unit) {
    val label = ocString(OcStr.desktop_record_more, row.name)
    Box(
        modifier = Modifier.ocClickable(label, Role.Button, onMore),
        contentAlignment = Alignment.Center,
    ) {
        // The Box's click target already carries the label through ocClickable, so the icon itself
        // stays unlabelled and the name is not announced twice.
        Icon(ocIcon(OcIcon.row_more), contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Duration and progress line of a ready row, followed by its notes when there are any. */
@Composable
private fun ColumnScope.DetailsText(minutes: Int, row: RecordingRow, notes: List<String>) {
    // listOfNotNull drops missing parts, so a single part has no dangling separator. With both
    // parts null the line is still drawn, but empty.
    val meta = listOfNotNull(durationText(minutes), progressText(row, minutes)).joinToString(" · ")
    Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    // Without notes no second line is drawn, rather than an empty one.
    if (notes.isNotEmpty()) {
        Text(
            notes.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The row menu sheet's body: recording name, then Keep/Unkeep · Rename · Delete. */
@Composable
private fun ColumnScope.RowMenuContent(row: RecordingRow, flow: RecordFlow, onDismiss: () -> Unit, onRename: () -> Unit) {
    Column(
        modifier = Modifier.padding(bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            row.name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium,
        )
        // The label names the action, the opposite of the current state.
        val keepLabel = ocString(if (row.kept) OcStr.desktop_record_unkeep else OcStr.desktop_record_keep)
        // Flips kept from the current state, then closes the sheet.
        MenuItem(keepLabel) { flow.controller.keep(row.id, !row.kept); onDismiss() }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Unlike Keep and Delete, this item does not call onDismiss; closing is left to onRename.
        MenuItem(ocString(OcStr.desktop_record_rename), onClick = onRename)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Deletes first, then closes the sheet.
        MenuItem(ocString(OcStr.desktop_record_delete), true) { flow.controller.delete(row.id); onDismiss() }
    }
}
