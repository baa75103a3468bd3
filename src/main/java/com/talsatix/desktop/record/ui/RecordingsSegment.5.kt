package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun RowMenu(
    r: RecordingRow,
    flow: RecordFlow,
    onRename: () -> Unit,
    onDismiss: () -> Unit,
) {
    OcBottomSheet(onDismiss = onDismiss, title = r.name) {
        // onDismiss is passed to the content as well as the sheet, so the content can close the
        // sheet.
        rowMenuContent(r, flow, onDismiss, onRename)
    }
}

@Composable
private fun MenuItem(label: String, danger: Boolean = false, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Danger items take the theme's error color; all others use onSurface.
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.nowMenuRow)
            .ocClickable(label = label, role = Role.Button, onClick = onClick)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap),
        style = MaterialTheme.typography.titleMedium,
        color = if (danger) cs.error else cs.onSurface,
    )
}

@Composable
private fun RenameSheet(r: RecordingRow, flow: RecordFlow, onDismiss: () -> Unit) {
    // Edited name, seeded with the recording's current name.
    val name = remember { mutableStateOf(r.name) }
    // The name state is remembered without a key, so text typed so far survives recomposition, and
    // a later change to r.name does not reset it.
    OcBottomSheet(onDismiss = onDismiss, title = ocString(OcStr.desktop_record_rename_title)) {
        renameSheetContent(flow, r, onDismiss, nameDelegate = name)
    }
}
