/*
 * Shows a recording-consent bottom sheet with scrollable explanatory text, a tappable terms label
 * and full-width accept and decline controls. The caller supplies all three callbacks, and the
 * sheet only calls them: accepting calls onAccept and does not close the sheet itself. Declining
 * and dismissing the sheet both go to onDismiss.
 */
package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Recording-consent sheet with a terms link and accept / decline actions. */
@Composable
public fun ConsentSheet(onAccept: () -> Unit, onTerms: () -> Unit, onDismiss: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // onDismiss here covers closing the sheet from outside the buttons, so the caller gets one
    // path for every way of leaving without consent.
    OcBottomSheet(onDismiss = onDismiss, title = ocString(OcStr.desktop_record_consent_title)) {
        // Scroll comes before padding, so the padding scrolls with the content and the bottom
        // inset stays below the last button.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding)
                .padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(ocString(OcStr.desktop_record_consent_title), color = colors.onSurface, style = MaterialTheme.typography.titleLarge)
            Text(ocString(OcStr.desktop_record_consent_one), color = colors.onSurface, style = MaterialTheme.typography.bodyLarge)
            Text(ocString(OcStr.desktop_record_consent_two), color = colors.onSurface, style = MaterialTheme.typography.bodyLarge)
            Text(ocString(OcStr.desktop_record_consent_three), color = colors.onSurface, style = MaterialTheme.typography.bodyLarge)
            // The label is read once so the same string serves as the visible text and as the
            // first argument to ocClickable, together with Role.Button.
            val termsLabel = ocString(OcStr.desktop_record_consent_terms)
            // Padding is applied after ocClickable, so the tappable area includes the extra
            // vertical space around the text.
            Text(
                termsLabel,
                modifier = Modifier.ocClickable(termsLabel, Role.Button, onTerms)
                    .ocTestId("record-consent-terms")
                    .padding(vertical = OcDimens.smallGap),
                color = colors.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            // heightIn keeps each button at least OcDimens.minTouch tall, and the test ids let UI
            // tests find the three controls.
            Button(
                onClick = onAccept,
                modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch).ocTestId("record-consent-accept"),
            ) { Text(ocString(OcStr.desktop_record_consent_accept)) }
            // Decline shares onDismiss with closing the sheet, so the caller cannot tell these
            // apart, and it shows the general cancel string.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch).ocTestId("record-consent-decline"),
            ) { Text(ocString(OcStr.action_cancel)) }
        }
    }
}
