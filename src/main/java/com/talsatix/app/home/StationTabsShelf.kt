/*
 * Draws the station shelf as three tabs driven by one index. Tab 0 shows the block's own cards,
 * tab 1 the nearby stations from the controller, and any other index the listener's saved rows.
 * Switching to tab 1 refreshes nearby. The location prompt shows there only while a port is given
 * and access is not granted. Play and open go through the passed actions.
 */
package com.talsatix.app.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.nearby.NearbyController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.StationBadgePill
import com.talsatix.app.ui.TextTabs
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.CardPlay
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.library.LibraryRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The station shelf of Home with tabs: the shelf's own stations, those near this computer (with
 * the location ask when there is one) and the listener's own (with a way into the library).
 */
@Composable
fun StationTabsShelf(
    block: HomeBlock.Shelf,
    actions: HomeActions,
    nearby: NearbyController,
    yours: List<LibraryRow>,
    onOpenLibrary: () -> Unit,
    location: LocationAskPort?,
    modifier: Modifier = Modifier,
) {
    // The tab index lives only as long as this composable; leaving composition resets it to the
    // first tab.
    var tab by remember { mutableIntStateOf(0) }
    // Keyed on the tab, so the refresh runs each time tab 1 is entered, but not on first show,
    // since the start tab is 0.
    LaunchedEffect(tab) { if (tab == 1) nearby.refresh() }
    Column(modifier) {
        Text(block.title, modifier = Modifier.padding(horizontal = OcDimens.screenPadding))
        // The first tab is labelled with the shelf's own title.
        TextTabs(listOf(block.title, ocString(OcStr.home_tab_nearby), ocString(OcStr.home_tab_yours)), tab, block.title) { tab = it }
        when (tab) {
            0 -> block.cards.forEach { card -> CardRow(card, actions) }
            1 -> {
                // A null port means no prompt is shown at all.
                if (location != null && !location.granted) {
                    Text(ocString(location.explain), modifier = Modifier.padding(horizontal = OcDimens.screenPadding))
                    // When blocked and the OS has settings, the button opens them; otherwise it
                    // prompts again, as it does when blocked with no settings.
                    TextButton(onClick = location.openSettings?.takeIf { location.blocked } ?: location.ask) { Text(ocString(OcStr.home_location_allow)) }
                }
                // The no-location note shows whether or not the prompt is shown.
                if (nearby.noLocation) Text(ocString(OcStr.nearby_no_location), modifier = Modifier.padding(horizontal = OcDimens.screenPadding))
                // A null state draws no rows.
                nearby.state.value.orEmpty().forEach { s ->
                    CardRow(HomeCard(CardKind.STATION, s.id, s.slug, s.name, s.city, s.logo, play = CardPlay.Station(s)), actions)
                }
            }
            else -> {
                // The empty note does not hide the library button below.
                if (yours.isEmpty()) Text(ocString(OcStr.library_empty_stations), modifier = Modifier.padding(horizontal = OcDimens.screenPadding))
                yours.forEach { r ->
                    val name = r.title ?: r.slug.orEmpty()
                    // The shown name falls back to the slug, then to an empty string.
                    OcRow(name, null, modifier = Modifier.ocTestId("home.yours." + r.id).ocClickable(name, Role.Button) {
                        // A row with no slug opens nothing and gets no badge.
                        r.slug?.let { actions.open(HomeCard(CardKind.STATION, r.id, it, name, image = r.artwork)) }
                    }, menu = r.slug?.let { { StationBadgePill(it) } })
                }
                // The button reuses the tab's own label.
                TextButton(onClick = onOpenLibrary) { Text(ocString(OcStr.home_tab_yours)) }
            }
        }
    }
}

@Composable
private fun CardRow(card: HomeCard, actions: HomeActions) {
    // The play button appears only for cards that have a play target; the badge appears only for
    // stations.
    OcRow(card.title, card.subtitle, logo = card.image, trail = card.play?.let { p -> { TextButton(onClick = { actions.play(p) }) { Text(ocString(OcStr.player_play)) } } },
        menu = if (card.kind == CardKind.STATION) ({ StationBadgePill(card.slug) }) else null)
}
