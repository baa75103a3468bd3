package com.talsatix.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

/** A follow-style state: [on] and what a tap does. */
class MemberControl(val on: Boolean, val toggle: () -> Unit)

/** Follow/unfollow button: filled with [offLabel] while off, outlined with [onLabel] while on. */
@Composable
fun MemberButton(control: MemberControl, onLabel: String, offLabel: String) {
    val min = Modifier.heightIn(min = OcDimens.minTouch)
    if (control.on) OutlinedButton(onClick = control.toggle, modifier = min) { Text(onLabel) }
    else Button(onClick = control.toggle, modifier = min) { Text(offLabel) }
}

/** The main play button of a detail page: [label] on it, [description] for screen readers. */
@Composable
fun PrimaryPlayButton(label: String, description: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = OcDimens.minTouch).semantics { contentDescription = description },
    ) {
        Row {
            Icon(ocIcon(OcIcon.play), null, Modifier.size(OcDimens.icon))
            Spacer(Modifier.width(OcDimens.gap))
            Text(label)
        }
    }
}
