/*
 * Lays out a full-width row of at least the minimum touch height, with screen padding, and centres
 * [leading] and [content] vertically. A click handler is attached only when [onClick] is non-null;
 * otherwise the row ignores taps.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens

/** A plain row: [leading] then [content]; tappable when [onClick] is given. */
@Composable
fun ListRow(
    onClick: (() -> Unit)?,
    leading: @Composable () -> Unit,
    content: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clickable sits before the padding, so the whole padded area takes taps, not just the
    // inner content. A null [onClick] adds an empty Modifier instead.
    Row(
        modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        content()
    }
}
