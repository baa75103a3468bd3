/*
 * Builds a single scrollable page that shows shared UI components inside the desktop shell so they
 * can be checked by eye. Gallery passes the strings and image loader to DesktopUi and stacks KitA,
 * BarsGallery and NowPlayingGallery in one vertically scrolling column. KitA places one instance
 * of each part, and most of its texts come through s. As a result, the page's text follows
 * whatever strings DesktopUi supplies.
 */
package com.talsatix.desktop.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil3.ImageLoader

import com.talsatix.app.home.HeadingAction
import com.talsatix.app.home.PlateButton
import com.talsatix.app.home.PlayCircle
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.ExpandableText
import com.talsatix.app.ui.Fact
import com.talsatix.app.ui.GenreChip
import com.talsatix.app.ui.ItemMenuOpener
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.app.ui.ListMode
import com.talsatix.app.ui.MemberControl
import com.talsatix.app.ui.MemberButton
import com.talsatix.app.ui.OcAvatar
import com.talsatix.app.ui.OcTextField
import com.talsatix.app.ui.PinnedHeader
import com.talsatix.app.ui.PlaceholderScreen
import com.talsatix.app.ui.PrimaryPlayButton
import com.talsatix.app.ui.TextTabs
import com.talsatix.app.ui.ViewToggle
import com.talsatix.app.ui.GridTile
import com.talsatix.app.ui.LocalItemMenu
import com.talsatix.desktop.DesktopUi
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Desktop component gallery: renders the shared UI parts once each with sample strings
 * and no-op callbacks inside the desktop shell.
 */
@Composable
fun Gallery(strings: DesktopOcStrings, loader: ImageLoader) = DesktopUi(strings, loader) {
    // The background comes before verticalScroll in the chain, so it is sized to the visible area
    // instead of moving with the content.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        KitA()
        BarsGallery()
        NowPlayingGallery()
    }
}

/**
 * It must be composable because ocString is read during composition, so s works only in composable
 * scope, not inside plain callbacks.
 */
@Composable
private fun s(k: OcStr): String = ocString(k)

@Composable
private fun KitA() {
    // The vertical padding equals the spacing, so the first part, the last part and each pair in
    // between are all separated by the same gap.
    Column(
        Modifier.fillMaxWidth().padding(vertical = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // Each key in GalleryKeys.tabs is mapped through s, so the labels are rebuilt on every
        // recomposition.
        TextTabs(GalleryKeys.tabs.map { s(it) }, 0, s(OcStr.show_episodes)) {}
        Row(Modifier.padding(horizontal = OcDimens.screenPadding)) {
            GenreChip(s(GalleryKeys.chip))
        }
        // The same chip appears bare above and inside PinnedHeader here, so the two renderings can
        // be compared.
        PinnedHeader(true, "gallery.pinned") {
            GenreChip(s(GalleryKeys.chip))
        }
        DetailNotice(s(GalleryKeys.noticeTitle), s(GalleryKeys.noticeBody), {})
        Fact(s(GalleryKeys.factLabel), s(GalleryKeys.factValue))
        ExpandableText(s(GalleryKeys.expandable), 1, s(OcStr.show_read_more), s(OcStr.show_show_less))
        MemberButton(MemberControl(false) {}, s(OcStr.library_unfollow), s(GalleryKeys.memberOff))
        PrimaryPlayButton(s(GalleryKeys.play), s(GalleryKeys.play), {})
        OcTextField("", {}, s(GalleryKeys.field), "gallery.field")
        Row(Modifier.padding(horizontal = OcDimens.screenPadding)) {
            // take(1) keeps only the first character of the tab_you text. An empty string gives an
            // empty string rather than an error.
            OcAvatar(null, s(OcStr.tab_you).take(1), 48.dp)
        }
        // Inside a vertically scrolling column the height offered to children is unbounded, so
        // this fixed 96 dp box gives the placeholder a finite area.
        Box(Modifier.fillMaxWidth().height(96.dp)) {
            PlaceholderScreen(s(GalleryKeys.placeholder))
        }
        Row(
            Modifier.padding(horizontal = OcDimens.screenPadding),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            ViewToggle(ListMode.LIST, {})
            // The item menu does nothing in the gallery.
            val menu = object : ItemMenuOpener {
                override fun open(request: ItemMenuRequest) {}

                override fun queue(item: PlayableItem, where: QueueWhere) {}
            }
            // Only this first GridTile sees the empty menu. The tile below sits outside the
            // provider and reads whatever LocalItemMenu the enclosing scope supplies.
            CompositionLocalProvider(LocalItemMenu provides menu) {
                GridTile(
                    s(GalleryKeys.gridTitle), null, s(GalleryKeys.gridTitle), false, true, {}, null,
                    s(GalleryKeys.gridTitle),
                )
            }
        }
        // Padding applied after the 160 dp width narrows the tile's content by both horizontal
        // paddings.
        Box(Modifier.width(160.dp).padding(horizontal = OcDimens.screenPadding)) {
            GridTile(
                s(GalleryKeys.gridTitle), null, s(GalleryKeys.gridTitle), false, true, {}, null,
                s(GalleryKeys.gridTitle),
            )
        }
        SectionHeading(
            s(GalleryKeys.heading),
            null,
            action = HeadingAction(s(OcStr.home_retry), s(OcStr.home_retry)) {},
        )
        Row(
            Modifier.padding(horizontal = OcDimens.screenPadding),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            PlateButton(s(GalleryKeys.plate), s(GalleryKeys.plate), {})
            PlayCircle(s(GalleryKeys.playCircle), {})
        }
    }
}
