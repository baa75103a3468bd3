/*
 * Shared heading and button pieces for Home: a title row with an optional subtitle and a trailing
 * text action, an outlined button, and a round play button. Each piece takes its spoken text
 * separately from what it shows. Both buttons are held to at least the minimum touch size.
 */
package com.talsatix.app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

/** The action at the end of a section heading: [label] shown, [description] read out. */
class HeadingAction(val label: String, val description: String, val onClick: () -> Unit)

/** A section's title over its [subtitle], with an [action] at the end. */
@Composable
fun SectionHeading(title: String, subtitle: String?, modifier: Modifier = Modifier, action: HeadingAction? = null) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the space left over, which keeps the action pinned at
        // the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A null subtitle leaves the column with just the title.
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Without an action the row holds only the text column.
        action?.let { a ->
            TextButton(a.onClick, Modifier.semantics { contentDescription = a.description }) { Text(a.label) }
        }
    }
}

/** A plain outlined button with [label], read out as [description]. */
@Composable
fun PlateButton(label: String, description: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // heightIn lets the button grow taller for long labels but never shrink below the touch
    // minimum. The description replaces the label in what is read out.
    OutlinedButton(onClick, modifier.heightIn(min = OcDimens.minTouch).semantics { contentDescription = description }) { Text(label) }
}

/** A round play button read out as [description]. */
@Composable
fun PlayCircle(description: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background, so the primary fill is drawn as a circle; the clickable
    // carries the description and the button role.
    Box(
        modifier.size(OcDimens.minTouch).clip(CircleShape).background(MaterialTheme.colorScheme.primary)
            .ocClickable(description, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own because the clickable box already supplies one,
        // which keeps it from being read twice.
        Icon(ocIcon(OcIcon.play), null, Modifier.size(OcDimens.icon), tint = MaterialTheme.colorScheme.onPrimary)
    }
}
