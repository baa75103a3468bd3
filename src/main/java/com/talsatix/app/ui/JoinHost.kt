package com.talsatix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The sign-in entry a signed-out screen offers: whether a sign-in is [active] or a call [busy],
 * whether the user [wasSignedIn] before, the actions, and the card to draw.
 */
class JoinHost(
    val active: Boolean,
    val busy: Boolean,
    val wasSignedIn: Boolean,
    val onSignIn: () -> Unit,
    val onCreateAccount: () -> Unit,
    val onCancel: () -> Unit,
    val content: @Composable ColumnScope.() -> Unit,
)

/** The sign-in button labelled [label], enabled when [enabled], with "create account" under it when given. */
@Composable
fun JoinButtons(label: OcStr, enabled: Boolean, onClick: () -> Unit, onCreateAccount: (() -> Unit)?) {
    Button(onClick, Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch), enabled = enabled) { Text(ocString(label)) }
    if (onCreateAccount != null) {
        TextButton(onCreateAccount, Modifier.fillMaxWidth(), enabled = enabled) { Text(ocString(OcStr.join_create_account)) }
    }
}
