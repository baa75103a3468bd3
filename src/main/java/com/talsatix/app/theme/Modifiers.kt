package com.talsatix.app.theme

import androidx.compose.foundation.clickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** Marks the node for UI tests under [id]. */
fun Modifier.ocTestId(id: String): Modifier = testTag(id)

/** Clickable with [label] as its accessible name. */
fun Modifier.ocClickable(label: String, role: Role, onClick: () -> Unit): Modifier =
    semantics { contentDescription = label }.clickable(onClickLabel = label, role = role, onClick = onClick)

/** A switch-like toggle named [label], currently [on]; a tap calls [onToggle]. */
fun Modifier.ocToggleable(label: String, on: Boolean, onToggle: () -> Unit): Modifier =
    semantics { contentDescription = label }.toggleable(value = on, role = Role.Switch, onValueChange = { onToggle() })
