/*
 * Wraps a one-line outlined text field that reports its focus changes to the LocalTextFocus sink,
 * using its test tag as the owner.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import com.talsatix.app.theme.OcDimens

/** A one-line text field named [label]; tells [LocalTextFocus] while it has focus. */
@Composable
fun OcTextField(value: String, onValueChange: (String) -> Unit, label: String, testTag: String, modifier: Modifier = Modifier) {
    val focus = LocalTextFocus.current
    // Two fields sharing a test tag would report to the sink as the same owner.
    val owner = testTag
    // When the sink changes or the field leaves composition, it reports itself unfocused, so a
    // field removed while focused does not stay marked as typing.
    DisposableEffect(focus) { onDispose { focus?.set(owner, false) } }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding)
            .onFocusChanged { focus?.set(owner, it.isFocused) }
            .testTag(testTag),
    )
}
