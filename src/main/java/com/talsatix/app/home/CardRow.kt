package com.talsatix.app.home

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.station.localStationOpen
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.CardPlayButton
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.app.ui.LocalItemMenu
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.StationBadgePill
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.CardPlay
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import com.talsatix.shared.station.StationHint
import com.talsatix.ui.playback.LocalPlayback

/** The screen a card opens: a station plays, the others open their page; null for an episode without its show. */
fun cardScreen(card: HomeCard): Screen? = when (card.kind) {
    CardKind.STATION -> Screen.PlayStation(card.slug, StationHint(card.title, card.image))
    CardKind.SHOW -> Screen.Show(card.slug)
    CardKind.EPISODE -> card.parentSlug?.let { Screen.Episode(it, card.slug) }
    CardKind.BOOK -> Screen.Book(card.slug)
    CardKind.ARTIST -> Screen.Artist(card.slug)
    CardKind.COLLECTION -> Screen.Collection(card.slug)
}

/** Opens and plays [station]: through the shell's station opener when there is one, else as a PlayStation screen. */
@Composable
fun rememberStationOpen(onPush: (Screen) -> Unit): (CatalogStation) -> Unit {
    val open = localStationOpen.current
    return remember(open, onPush) {
        { s -> open?.invoke(s.slug, s) ?: onPush(Screen.PlayStation(s.slug, StationHint(s.name, s.logo))) }
    }
}

/** What a card's play button does: a station opens through the shell, an episode plays at once. */
@Composable
fun rememberCardPlay(onPush: (Screen) -> Unit): (HomeCard) -> Unit {
    val port = LocalPlayback.current
    val openStation = rememberStationOpen(onPush)
    return remember(port, onPush, openStation) {
        { card ->
            when (val play = card.play) {
                is CardPlay.Station -> openStation(play.station)
                is CardPlay.Episode -> episodePlayable(play.podcast, play.episode, System.currentTimeMillis())?.let { port?.playNow(it) }
                null -> cardScreen(card)?.let(onPush)
            }
        }
    }
}

/** A card as a list row: a tap opens it, the play button (when it plays) plays it. */
@Composable
fun CardRow(card: HomeCard, onPush: (Screen) -> Unit, play: (HomeCard) -> Unit = rememberCardPlay(onPush)) {
    OcRow(
        card.title, card.subtitle, card.image,
        Modifier.ocTestId("card." + card.slug).ocClickable(card.title, Role.Button) { cardScreen(card)?.let(onPush) },
        trail = if (card.play != null) ({ CardPlayButton(card.title, { play(card) }, testTag = "card.play." + card.slug) }) else null,
        menu = if (card.kind == CardKind.STATION) ({ StationBadgePill(card.slug) }) else null,
    )
}

/** A station as a list row: a tap opens and plays it. */
@Composable
fun StationRow(station: CatalogStation, onPush: (Screen) -> Unit) {
    val open = rememberStationOpen(onPush)
    OcRow(
        station.name, listOfNotNull(station.city, station.country).joinToString(", ").ifEmpty { null },
        modifier = Modifier.ocTestId("station." + station.slug)
            .ocClickable(station.name, Role.Button) { open(station) },
        logo = station.logo, planned = true,
        menu = { StationBadgePill(station.slug) },
    )
}

/** The row's more button: opens the shell's item menu (play next, play last) for [item]; none without a menu. */
@Composable
fun ItemMenuButton(item: PlayableItem) {
    val menu = LocalItemMenu.current ?: return
    IconButton({ menu.open(ItemMenuRequest(item)) }, Modifier.ocTestId("row.menu." + item.id)) {
        Icon(ocIcon(OcIcon.row_more), ocString(OcStr.row_more, item.title))
    }
}
