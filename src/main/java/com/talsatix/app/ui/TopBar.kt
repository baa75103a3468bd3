/*
 * Draws a screen's top bar as a single row: an optional back button, then a title that takes the
 * remaining width, then optional controls on the right. Each optional element depends on its flag
 * or on a non-null callback or composable. The constants below are the test ids of the title, back
 * and search elements.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Test ids of the title, the back button and the search button.
 */
const val TOP_BAR_TITLE_ID = "topbar.title"
const val TOP_BAR_BACK_ID = "topbar.back"
const val TOP_BAR_SEARCH_ID = "topbar.search"

/**
 * The bar over a screen: back when [back], the [title], a spinner while [syncing], the screen's
 * [barAction], then search, downloads and settings where asked for.
 */
@Composable
fun TopBar(
    title: String,
    back: Boolean,
    search: Boolean,
    downloads: Boolean,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onDownloads: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onAdd: () -> Unit,
    syncing: Boolean,
    onSettings: (() -> Unit)?,
    barAction: (@Composable () -> Unit)?,
    height: Dp,
) {
    // The caller sets the height, and the content is centred vertically.
    Row(
        Modifier.fillMaxWidth().height(height).padding(horizontal = OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button appears only when back is true.
        if (back) {
            IconButton(onBack, Modifier.ocTestId(TOP_BAR_BACK_ID)) { Icon(ocIcon(OcIcon.back), ocString(OcStr.top_bar_back)) }
        }
        // weight(1f) makes the title take all space the buttons leave. Long titles are cut to one
        // line with an ellipsis.
        Text(
            title,
            Modifier.weight(1f).padding(horizontal = OcDimens.gap).ocTestId(TOP_BAR_TITLE_ID),
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A small fixed-size spinner shows while syncing.
        if (syncing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        // The screen's own action sits left of search, downloads and settings.
        barAction?.invoke()
        if (search) TextButton(onSearch, Modifier.ocTestId(TOP_BAR_SEARCH_ID)) { Text(ocString(OcStr.tab_search)) }
        if (downloads) IconButton(onDownloads) { Icon(ocIcon(OcIcon.download), ocString(OcStr.downloads_download)) }
        // The settings button appears only when a settings callback is given.
        if (onSettings != null) IconButton(onSettings) { Icon(ocIcon(OcIcon.more), ocString(OcStr.more_preferences)) }
    }
}
