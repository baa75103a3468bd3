package com.talsatix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * A tile of a grid: the artwork at [image] (round when [rounded]), [title] under it when
 * [showTitle], then [subtitle]; read out as [description]. With an [item] and an item menu
 * (LocalItemMenu) it carries the menu button.
 */
@Composable
fun GridTile(
    title: String,
    image: String?,
    description: String,
    rounded: Boolean,
    showTitle: Boolean,
    onClick: () -> Unit,
    item: PlayableItem?,
    subtitle: String?,
) {
    val menu = LocalItemMenu.current
    Column(Modifier.widthIn(max = 160.dp).ocClickable(description, Role.Button, onClick)) {
        Box {
            OcArtworkTile(image, title, Modifier.fillMaxWidth().aspectRatio(1f), rounded = rounded)
            if (item != null && menu != null) {
                IconButton({ menu.open(ItemMenuRequest(item)) }, Modifier.align(Alignment.TopEnd)) {
                    Icon(ocIcon(OcIcon.row_more), ocString(OcStr.row_more, item.title))
                }
            }
        }
        if (showTitle) Text(title, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1) }
    }
}
