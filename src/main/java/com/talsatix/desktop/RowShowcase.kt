/*
 * Shows a preview screen of OcRow and OcArtworkTile states inside DesktopUi. RowShowcase passes
 * the strings and image loader to DesktopUi and picks the layout direction from rtl. It then
 * stacks the body, a flexible spacer and the caller's bar in a full-size column. RowShowcaseBody
 * holds only the rows and tiles and needs nothing but the artwork URL.
 */
package com.talsatix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import coil3.ImageLoader

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.app.ui.OcRow
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

/**
 * Showcase of [OcRow] and [OcArtworkTile] states inside [DesktopUi], with [bar] pinned to the bottom.
 */
@Composable
fun RowShowcase(
    strings: DesktopOcStrings,
    rtl: Boolean,
    artworkUrl: String?,
    loader: ImageLoader,
    bar: @Composable () -> Unit = {},
) = DesktopUi(strings, loader) {
    // The direction is provided inside the DesktopUi content, so the body and bar both mirror when
    // rtl is true.
    CompositionLocalProvider(LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            RowShowcaseBody(artworkUrl)
            // Weight 1 gives this spacer all the height the body and bar leave unused, which pins
            // bar to the bottom edge.
            Spacer(Modifier.weight(1f))
            bar()
        }
    }
}

@Composable
fun RowShowcaseBody(artworkUrl: String?) {
    Column {
        // Rows: the first with the given artwork, the second without any.
        OcRow(ocString(OcStr.tab_library), ocPlural(OcPlural.surf_picks_left, 3, 3), artworkUrl)
        OcRow(ocString(OcStr.tab_search), ocString(OcStr.tab_you), null)
        // Image-state tiles side by side.
        Row(Modifier.padding(OcDimens.screenPadding), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
            // Both tiles pass a null imageUrl and the same label, so they differ only in their
            // flag: listened here, notifyHas below.
            OcArtworkTile(
                imageUrl = null,
                label = ocString(OcStr.tab_you),
                listened = true,
            )
            OcArtworkTile(
                imageUrl = null,
                label = ocString(OcStr.tab_you),
                notifyHas = true,
            )
        }
    }
}
