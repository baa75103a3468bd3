/*
 * Lays out a list row: an artwork tile, a text column taking the remaining width, then optional
 * trailing content and a menu. The tile uses [image] first and the station [logo] next. The tile
 * is drawn round only when the row is planned and has fallen back to the logo.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens

/**
 * A list row: artwork, [title] over [meta], then [trail] and [menu] at the end. The artwork is
 * [image], else the station [logo] (drawn round when the row is [planned]); [art] is laid over it.
 */
@Composable
fun OcRow(
    title: String,
    meta: String?,
    image: String? = null,
    modifier: Modifier = Modifier,
    logo: String? = null,
    planned: Boolean = false,
    art: (@Composable () -> Unit)? = null,
    menu: (@Composable () -> Unit)? = null,
    trail: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier.fillMaxWidth().heightIn(min = OcDimens.rowMinHeight)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // For example, planned with no image and a logo gives a round logo tile, while planned
            // with an image gives a square one. With both null, the tile shows the title's first
            // letter.
            OcArtworkTile(image ?: logo, title, rounded = planned && image == null)
            // [art] is drawn after the tile in the same centred box, so it lies over the artwork.
            art?.invoke()
        }
        // weight(1f) gives the text all the width the artwork, trail and menu leave over. Long
        // titles and meta therefore end in an ellipsis instead of pushing those off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (meta != null) {
                Text(
                    meta,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Trail items stack vertically and align to the end edge.
        if (trail != null) Column(horizontalAlignment = Alignment.End) { trail() }
        menu?.invoke()
    }
}
