/*
 * Draws the Surf screen from SurfController.state and plays each card as it comes on screen. The
 * state is read again on every composition, and since next() and like() change the controller's
 * Compose state, each move redraws the screen with the new front card. A LaunchedEffect keyed on
 * that card's id hands its play to catalog.play with the "SURF" source, which passes the items to
 * the current playback port. Buttons call the controller or the caller's callbacks, and sitePath
 * decides whether Share appears.
 */
package com.talsatix.app.surf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.detail.PageNote
import com.talsatix.app.home.CatalogController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.surf.WarmSkip
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

/** The site page of [card], for sharing; null for kinds without one. */
private fun sitePath(card: HomeCard): String? = when (card.kind) {
    CardKind.STATION -> "/radio/" + card.slug
    CardKind.SHOW -> "/podcasts/" + card.slug
    // An episode's page sits under its show, so without a parentSlug there is none and Share is
    // not offered; parent "abc" with slug "ep1" gives "/podcasts/abc/ep1".
    CardKind.EPISODE -> card.parentSlug?.let { "/podcasts/$it/" + card.slug }
    else -> null
}

/**
 * Surf: one card at a time, playing as it shows. Next moves on, Like counts it as a taste, Tune
 * picks the wave, Share passes the card's page on, Keep listening leaves for the player.
 */
@Composable
fun SurfScreen(
    surf: SurfController,
    catalog: CatalogController,
    onClose: () -> Unit,
    onOpenTune: (String?) -> Unit,
    modifier: Modifier,
    onShare: (String, String) -> Unit,
    isDesktop: Boolean,
    showBottomScrim: Boolean,
    tuneOpen: Boolean,
    onKeepListening: (() -> Unit)? = null,
) {
    // The getter rebuilds the deck on each read, so it is taken once here and ui and card stay
    // consistent within this composition.
    val ui = surf.state
    val card = ui.card
    val port = LocalPlayback.current
    // Keyed on the id so a card starts playing once when it arrives, not on every recomposition; a
    // new card restarts the effect, and with no playback port nothing plays.
    LaunchedEffect(card?.id) {
        card?.play?.let { catalog.play(it, "SURF") { items, start -> port?.play(items, start) } }
    }
    Column(modifier.fillMaxSize().padding(OcDimens.screenPadding).ocTestId("surf"), verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
            OutlinedButton(onClose, Modifier.ocTestId("surf.close")) { Text(ocString(OcStr.desktop_window_close)) }
            // The wave passed on is null when none is set, since the controller turns an empty
            // wave into null.
            if (!tuneOpen) OutlinedButton({ onOpenTune(ui.wave) }, Modifier.ocTestId("surf.tune")) { Text(ocString(OcStr.home_tune)) }
        }
        if (ui.skipped == WarmSkip.OFFLINE) PageNote(ocString(OcStr.surf_skipped_offline))
        // An empty deck shows the loading note only while the deck read is loading, and the empty
        // note otherwise; return@Column then skips the card and its buttons.
        if (card == null) {
            PageNote(ocString(if (ui.loading) OcStr.home_loading else OcStr.surf_empty))
            return@Column
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            OcArtworkTile(card.image, card.title, Modifier.size(200.dp), rounded = card.kind == CardKind.STATION)
            Text(card.title, style = MaterialTheme.typography.titleLarge)
            card.subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // The count includes the card on screen, so a deck of three cards reads 3 picks left.
            Text(ocPlural(OcPlural.surf_picks_left, ui.left, ui.left), style = MaterialTheme.typography.labelMedium)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap, Alignment.CenterHorizontally)) {
            OutlinedButton(surf::like, Modifier.ocTestId("surf.like")) { Text(ocString(OcStr.surf_like)) }
            Button(surf::next, Modifier.ocTestId("surf.next")) { Text(ocString(OcStr.tune_next)) }
            sitePath(card)?.let { path -> OutlinedButton({ onShare(path, card.title) }) { Text(ocString(OcStr.surf_share)) } }
            onKeepListening?.let { keep -> OutlinedButton(keep, Modifier.ocTestId("surf.keep")) { Text(ocString(OcStr.surf_keep_listening)) } }
        }
    }
}
