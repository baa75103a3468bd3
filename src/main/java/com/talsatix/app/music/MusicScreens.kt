/*
 * Renders the artist and chart pages from their controllers through DetailPage, which draws the
 * controller's state and gets a retry callback. Each screen starts its read once it enters
 * composition. A chart row opens the artist screen with a slug built from the song's artist name,
 * plus the song's own slug.
 */
package com.talsatix.app.music

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.detail.DetailPage
import com.talsatix.app.detail.PageNote
import com.talsatix.app.home.CardRow
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.home.rememberCardPlay
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcRow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** An artist: who they are, their songs, and the stations playing them (a tap plays one). */
@Composable
fun ArtistScreen(artist: ArtistController, slug: String, song: String?, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) {
    // Runs again only when slug or song changes. The same open call is also handed to DetailPage
    // as its retry.
    LaunchedEffect(slug, song) { artist.open(slug, song) }
    val play = rememberCardPlay(onPush)
    DetailPage(artist.state(slug), { artist.open(slug, song) }, modifier, "artist") { page ->
        item { SectionHeading(page.name, null) }
        page.about?.let { item { PageNote(it) } }
        // Keys are prefixed "song." and "station." so that a song slug and a station id that
        // happen to be equal stay distinct keys in one lazy list.
        items(page.songs, key = { "song." + it.slug }) { s -> OcRow(s.title, s.artist, s.image) }
        // The stations heading appears only when there are stations, so an artist without any
        // shows just the heading, the note and the songs.
        if (page.stations.isNotEmpty()) item { SectionHeading(ocString(OcStr.artist_stations), null) }
        items(page.stations, key = { "station." + it.id }) { CardRow(it, onPush, play) }
    }
}

/** The page slug of the artist named [name]: lower case, other characters as single dashes. */
private fun artistSlug(name: String) = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

/** The song charts, most played first; a tap opens the song's artist. */
@Composable
fun ChartsScreen(charts: ChartsController, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) {
    // Keyed on the controller, so recomposition does not reopen the charts; retry goes through
    // refresh instead of open.
    LaunchedEffect(charts) { charts.open() }
    DetailPage(charts.state, charts::refresh, modifier, "charts") { page ->
        if (page.title.isNotEmpty()) item { SectionHeading(page.title, null) }
        // rank comes from songsOf as the index plus one among the songs that had a slug, so the
        // first kept song reads "1. …". The artist slug lower-cases the name and turns each run of
        // other characters into one dash, so "AC/DC" becomes "ac-dc" and "Beyoncé" becomes
        // "beyonc" once the trailing dash is trimmed.
        items(page.songs, key = { it.slug }) { s ->
            OcRow("${s.rank}. ${s.title}", s.artist, s.image,
                Modifier.ocTestId("chart." + s.slug).ocClickable(s.title, Role.Button) { onPush(Screen.Artist(artistSlug(s.artist), s.slug)) })
        }
    }
}
