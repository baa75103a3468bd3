/*
 * Gives each browse destination its screen by calling the private BrowseScreen with a BrowseKind
 * and an optional argument. BrowseScreen opens the page id from browseId and shows the
 * controller's state through DetailPage. The list holds a search button when onSearch is given,
 * then any lead rows, the page's links and its card sections. Links push the screen that
 * linkScreen picks for the page kind. Cards push or play through rememberCardPlay.
 */
package com.talsatix.app.browse

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.detail.DetailPage
import com.talsatix.app.home.CardRow
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.home.rememberCardPlay
import com.talsatix.app.library.LatestController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcRow
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The radio hub passes onSearch, so it shows the search button.
 */
@Composable
fun RadioScreen(browse: BrowseController, reachability: Reachability, onPush: (Screen) -> Unit, onSearch: () -> Unit, modifier: Modifier) =
    BrowseScreen(browse, BrowseKind.RADIO, null, onPush, modifier, onSearch)

/**
 * The podcast hub uses the lead slot: at most LATEST_ON_HUB rows from LatestController, placed
 * after the page heading and before the links.
 */
@Composable
fun PodcastHubScreen(
    browse: BrowseController,
    reachability: Reachability,
    onPush: (Screen) -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier,
    latest: LatestController? = null,
) = BrowseScreen(browse, BrowseKind.PODCASTS, null, onPush, modifier, onSearch) {
    // The newest episodes of the followed shows lead the hub.
    val rows = latest?.ui?.rows.orEmpty().take(LATEST_ON_HUB)
    // With no LatestController, or no rows, neither the heading nor any rows are shown.
    if (rows.isNotEmpty()) {
        item { SectionHeading(ocString(OcStr.library_latest), null) }
        // The latest. prefix keeps these keys apart from the link. and card. keys in the same
        // list. Each row becomes an episode card with the show title as subtitle and the podcast's
        // image when the episode has none.
        items(rows, key = { "latest." + it.episode.id }) { r ->
            CardRow(HomeCard(CardKind.EPISODE, r.episode.id, r.episode.slug, r.episode.title, r.showTitle, r.episode.image ?: r.podcast.image, r.podcast.slug,
                com.talsatix.shared.catalog.CardPlay.Episode(r.podcast, r.episode)), onPush)
        }
    }
}

@Composable
fun AudiobookHubScreen(browse: BrowseController, reachability: Reachability, onPush: (Screen) -> Unit, onSearch: () -> Unit, modifier: Modifier) =
    BrowseScreen(browse, BrowseKind.AUDIOBOOKS, null, onPush, modifier, onSearch)

@Composable
fun GenresScreen(browse: BrowseController, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) =
    BrowseScreen(browse, BrowseKind.GENRES, null, onPush, modifier)

/**
 * The genre, country and network screens pass their argument into the page id; for example, GENRE
 * with slug jazz gives GENRE/jazz.
 */
@Composable
fun GenreScreen(browse: BrowseController, slug: String, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) =
    BrowseScreen(browse, BrowseKind.GENRE, slug, onPush, modifier)

@Composable
fun LocationsScreen(browse: BrowseController, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) =
    BrowseScreen(browse, BrowseKind.LOCATIONS, null, onPush, modifier)

@Composable
fun CountryScreen(browse: BrowseController, id: String, name: String, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) =
    BrowseScreen(browse, BrowseKind.COUNTRY, id, onPush, modifier)

@Composable
fun NetworkScreen(browse: BrowseController, slug: String, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) =
    BrowseScreen(browse, BrowseKind.NETWORK, slug, onPush, modifier)

/**
 * The most latest-episode rows the podcast hub shows.
 */
private const val LATEST_ON_HUB = 5

/** Where a link of a [kind] page leads: the genre list and the hubs to genres, locations to countries, the rest to networks. */
private fun linkScreen(kind: BrowseKind, link: BrowseLink): Screen = when (kind) {
    // For example, a link with id x on the locations page opens Screen.Country(x, its title),
    // while the same link on a single genre page opens Screen.Network(x).
    BrowseKind.LOCATIONS -> Screen.Country(link.id, link.title)
    BrowseKind.GENRES, BrowseKind.RADIO, BrowseKind.PODCASTS, BrowseKind.AUDIOBOOKS -> Screen.Genre(link.id)
    BrowseKind.GENRE, BrowseKind.COUNTRY, BrowseKind.NETWORK -> Screen.Network(link.id)
}

/** One browse page: a search button on the hubs, [lead] rows, then its links and its sections of cards. */
@Composable
private fun BrowseScreen(
    browse: BrowseController,
    kind: BrowseKind,
    arg: String?,
    onPush: (Screen) -> Unit,
    modifier: Modifier,
    onSearch: (() -> Unit)? = null,
    lead: LazyListScope.() -> Unit = {},
) {
    // The id keys both the open effect and the state lookup, so a change of kind or argument opens
    // the new page.
    val id = browseId(kind, arg)
    LaunchedEffect(id) { browse.open(id) }
    val play = rememberCardPlay(onPush)
    DetailPage(browse.state(id), { browse.refresh(id) }, modifier, "browse." + kind.name.lowercase()) { page ->
        if (onSearch != null) item {
            OutlinedButton(onSearch, Modifier.padding(horizontal = OcDimens.screenPadding).ocTestId("browse.search")) {
                Text(ocString(OcStr.tab_search))
            }
        }
        // An empty page title shows no heading.
        if (page.title.isNotEmpty()) item { SectionHeading(page.title, null) }
        lead()
        // A count of zero or less shows no trailing number.
        items(page.links, key = { "link." + it.id }) { link ->
            OcRow(link.title, link.count.takeIf { it > 0 }?.toString(), modifier = Modifier.ocTestId("browse.link." + link.id)
                .ocClickable(link.title, Role.Button) { onPush(linkScreen(kind, link)) })
        }
        // The section index is part of every card key, so a card that appears in two sections
        // still gets two distinct keys. A section with an empty title shows its cards without a
        // heading.
        page.sections.forEachIndexed { i, section ->
            if (section.title.isNotEmpty()) item(key = "section.$i") { SectionHeading(section.title, null) }
            items(section.cards, key = { "card.$i." + it.id }) { CardRow(it, onPush, play) }
        }
    }
}
