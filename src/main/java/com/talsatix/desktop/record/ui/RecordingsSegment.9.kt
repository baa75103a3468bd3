package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.OcTextField
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Content of the rename sheet: the title, the name field (capped at 120 chars) and the confirm button.
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.RenameSheetContent(
    flow: RecordFlow,
    r: RecordingRow,
    onDismiss: () -> Unit,
    name: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding).padding(bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Text(
            ocString(OcStr.desktop_record_rename_title),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Longer input, such as a paste, is cut to its first 120 chars instead of being rejected.
        OcTextField(
            value = name.value,
            onValueChange = { name.value = it.take(120) },
            label = ocString(OcStr.desktop_record_name),
            testTag = "record-rename",
        )
        // Saving is enabled only when the name has a non-whitespace character. The name goes to
        // rename untrimmed, so leading and trailing spaces are kept. The rename call runs before
        // onDismiss, while the sheet still holds the entered name.
        Button(
            onClick = {
                flow.controller.rename(r.id, name.value)
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
            enabled = name.value.isNotBlank(),
        ) {
            Text(ocString(OcStr.desktop_record_rename_save))
        }
    }
}
