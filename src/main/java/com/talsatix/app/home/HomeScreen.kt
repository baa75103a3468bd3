/*
 * Builds Home as one lazy column. A fixed first item holds the greeting and three buttons. After
 * it comes either one item per block that passes the filter or, when none pass, a single status
 * note. Block data comes from the controller's state. The remembered actions object sends play to
 * the controller together with the current playback port, and sends open to a pushed screen.
 * Platform slots from the composition local can replace the station shelf and add rings over shelf
 * tiles.
 */
package com.talsatix.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.detail.PageNote
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.CardPlayButton
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.app.ui.localShelfStyle
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.CardPlay
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.catalog.ShelfId
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Home: Surf, Tune and the library up top, then the blocks of the wave that [blockFilter] keeps:
 * the hero, the charts and the shelves (the station shelf as the platform's [LocalHomeSlots]
 * draws it). A card opens its page; its play button plays it through [store].
 */
@Composable
fun HomeScreen(
    store: CatalogController,
    clock: (() -> Long)?,
    reachability: Reachability,
    onSurf: () -> Unit,
    onTune: () -> Unit,
    modifier: Modifier,
    onPush: (Screen) -> Unit,
    goLibrary: () -> Unit,
    blockFilter: (HomeBlock) -> Boolean,
    onOpenArtist: (String) -> Unit,
) {
    // Reading wave and media from this state lets them key the effect below, so a change to either
    // one, or a new store, runs open again.
    val ui = store.state
    // A tune changes the wave: its page is read then.
    LaunchedEffect(store, ui.wave, ui.media) { store.open() }
    // The port may be null; play still goes through the store, but the `?.` then drops the
    // resolved items.
    val port = LocalPlayback.current
    val slots = LocalHomeSlots.current
    // Only store, port and onPush are keys, so a change to any of them builds a fresh object and
    // the callbacks never hold an old port.
    val actions = remember(store, port, onPush) {
        object : HomeActions {
            /**
             * The controller resolves the card into items and a start index and hands both to the
             * lambda, which forwards them to the port.
             */
            override fun play(card: CardPlay) = store.play(card, "HOME") { items, start -> port?.play(items, start) }
            override fun open(card: HomeCard) {
                // cardScreen can return null; then nothing is pushed and the tap does nothing.
                cardScreen(card)?.let(onPush)
            }
        }
    }
    LazyColumn(modifier.fillMaxSize().ocTestId("home")) {
        item {
            Column {
                // The heading is skipped when the greeting is already drawn in the bar.
                if (!localGreetingInBar.current) SectionHeading(homeGreeting(null), null)
                Row(Modifier.padding(horizontal = OcDimens.screenPadding), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                    // The shown label and the spoken description are the same string for all three
                    // buttons.
                    PlateButton(ocString(OcStr.home_surf_play), ocString(OcStr.home_surf_play), onSurf, Modifier.ocTestId("home.surf"))
                    PlateButton(ocString(OcStr.home_tune), ocString(OcStr.home_tune), onTune, Modifier.ocTestId("home.tune"))
                    PlateButton(ocString(OcStr.tab_library), ocString(OcStr.tab_library), goLibrary)
                }
            }
        }
        // The empty check uses the filtered list, so blocks the filter drops count as absent. For
        // example, with every block filtered out and status READY, the empty note shows.
        val blocks = ui.blocks.filter(blockFilter)
        if (blocks.isEmpty()) item {
            when (ui.status) {
                HomeStatus.FAILED -> Row(Modifier.padding(horizontal = OcDimens.screenPadding), verticalAlignment = Alignment.CenterVertically) {
                    PageNote(ocString(OcStr.page_failed))
                    // Retry calls refresh on the controller; the note stays until blocks arrive.
                    OutlinedButton(store::refresh) { Text(ocString(OcStr.home_retry)) }
                }
                HomeStatus.LOADING -> PageNote(ocString(OcStr.home_loading))
                HomeStatus.READY -> PageNote(ocString(OcStr.page_empty))
            }
        }
        // Keys are positional ("block.0", "block.1", and so on), so removing an earlier block
        // shifts the keys of every block after it.
        blocks.forEachIndexed { i, block ->
            item(key = "block.$i") {
                when (block) {
                    is HomeBlock.Hero -> Column {
                        SectionHeading(block.title, block.subtitle)
                        HomeCardRow(block.card, actions)
                    }
                    is HomeBlock.Chart -> Column {
                        SectionHeading(block.title, null)
                        // The rank is prefixed on a copy, leaving the card itself unchanged; the
                        // third card titled "X" shows as "3. X".
                        block.cards.forEachIndexed { n, card -> HomeCardRow(card.copy(title = "${n + 1}. ${card.title}"), actions) }
                    }
                    is HomeBlock.Shelf -> {
                        val stationShelf = slots?.stationShelf
                        // The platform's shelf is used only for the STATIONS shelf, and only when
                        // a slot provides one; every other shelf falls back to the built-in one,
                        // with rings that may be null.
                        if (block.id == ShelfId.STATIONS && stationShelf != null) stationShelf(block, actions, Modifier)
                        else Shelf(block, actions, slots?.clipRings)
                    }
                }
            }
        }
    }
}

/**
 * Tapping play does nothing for a card with no play target.
 */
@Composable
private fun HomeCardRow(card: HomeCard, actions: HomeActions) =
    CardRow(card, { actions.open(card) }, { c -> c.play?.let(actions::play) })

/** A shelf: its title over a row of tiles. */
@Composable
private fun Shelf(block: HomeBlock.Shelf, actions: HomeActions, rings: (@Composable (String) -> Unit)?) {
    // The same width sizes the column and the square artwork.
    val width = localShelfStyle.current.cardWidth
    // The test id uses the lowercased shelf id; STATIONS becomes "home.shelf.stations".
    Column(Modifier.ocTestId("home.shelf." + block.id.name.lowercase())) {
        SectionHeading(block.title, null)
        LazyRow(contentPadding = PaddingValues(horizontal = OcDimens.screenPadding), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
            // Card ids serve as lazy keys, so they must be unique within one shelf.
            items(block.cards, key = { it.id }) { card ->
                Column(Modifier.width(width).ocClickable(card.title, Role.Button) { actions.open(card) }) {
                    // Rings and the play button are both drawn over the artwork at its bottom end,
                    // in that order.
                    Box(contentAlignment = Alignment.BottomEnd) {
                        // Only station tiles get rounded artwork.
                        OcArtworkTile(card.image, card.title, Modifier.size(width), rounded = card.kind == CardKind.STATION)
                        rings?.invoke(card.id)
                        card.play?.let { p -> CardPlayButton(card.title, { actions.play(p) }, Modifier.padding(OcDimens.smallGap)) }
                    }
                    Text(card.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                    card.subtitle?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
    }
}
