/*
 * Shows a demo button that opens the shared bottom sheet, only when enabled is true. A remembered
 * boolean decides whether the sheet is composed: the open button sets it, and both the sheet's
 * dismiss callback and its inner close button clear it. Both buttons carry test ids.
 */
package com.talsatix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Test id of the button that opens the showcase sheet. */
public const val SHEET_OPEN_ID: String = "desktop.sheet.open"

/**
 * Demo-only host for the shared [OcBottomSheet], gated off by default.
 *
 * Gated on `OC_DESKTOP_SHEETS=1`.
 */
@Composable
internal fun SheetShowcase(
    enabled: Boolean = System.getenv("OC_DESKTOP_SHEETS") == "1",
) {
    // Returning before remember means a disabled showcase emits nothing and holds no state.
    if (!enabled) return
    var open by remember { mutableStateOf(false) }
    // The button has empty content, so its test id is the only way to find it.
    Button(onClick = { open = true }, modifier = Modifier.ocTestId(SHEET_OPEN_ID)) {}
    if (open) {
        // Clearing the flag removes the sheet on the next recomposition.
        OcBottomSheet(onDismiss = { open = false }) {
            Column(
                modifier = Modifier.padding(OcDimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
            ) {
                Text(ocString(OcStr.tab_library), style = MaterialTheme.typography.titleMedium)
                Text(ocString(OcStr.tab_search), style = MaterialTheme.typography.bodyMedium)
                // Uses the same flag as onDismiss, so both close paths behave alike.
                Button(onClick = { open = false }, modifier = Modifier.ocTestId("sheet.close")) {}
            }
        }
    }
}
