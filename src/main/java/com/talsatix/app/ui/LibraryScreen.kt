/*
 * Draws the Library screen as a tab row over one segment at a time. The controllers supply the
 * data, and the lambdas passed in carry navigation and playback out. LibraryController holds the
 * selected segment and the view of podcasts, books, stations and history. SavedController holds
 * saved items and bookmarks, and LatestController holds the latest episodes and the personal OPML
 * import. The platform's LocalLibrarySlots draw Downloads and Recordings; every other segment is a
 * LazyColumn filled by the private LazyListScope builders below, and one LazyListState is handed
 * to whichever of these is shown.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.detail.PageNote
import com.talsatix.app.detail.clockText
import com.talsatix.app.home.ItemMenuButton
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.library.ImportOutcome
import com.talsatix.app.library.LatestController
import com.talsatix.app.library.LocalLibrarySlots
import com.talsatix.app.library.SavedController
import com.talsatix.app.library.StationsTab
import com.talsatix.app.library.outcomeText
import com.talsatix.app.player.JumpBack
import com.talsatix.app.store.LibraryController
import com.talsatix.app.store.LibrarySegment
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.SavedKind
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.station.StationHint
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The when has no else, so it must cover every LibrarySegment; adding a segment will not compile
 * until it gets a label here.
 */
private fun labelOf(segment: LibrarySegment) = when (segment) {
    LibrarySegment.PODCASTS -> OcStr.tab_podcasts
    LibrarySegment.SAVED -> OcStr.library_saved
    LibrarySegment.BOOKMARKS -> OcStr.library_bookmarks
    LibrarySegment.DOWNLOADS -> OcStr.library_downloads
    LibrarySegment.STATIONS -> OcStr.library_stations
    LibrarySegment.HISTORY -> OcStr.library_history
    LibrarySegment.RECORDINGS -> OcStr.desktop_record_segment_title
}

/**
 * The Library: a tab per segment (with the platform's count), then the segment: the followed shows
 * and favourite books (with OPML import and, signed out, the [join] card) above their latest episodes, Saved,
 * Bookmarks, the platform's Downloads, the stations, the history and the platform's Recordings.
 * Items play through [play]; a bookmark then seeks to its place after a moment ([schedule]).
 */
@Composable
fun LibraryScreen(
    library: LibraryController,
    latest: LatestController,
    saved: SavedController,
    jumpBack: JumpBack,
    schedule: (Long, () -> Unit) -> Unit,
    onPush: (Screen) -> Unit,
    play: (PlayableItem) -> Unit,
    onBrowse: () -> Unit,
    modifier: Modifier,
    join: JoinHost?,
) {
    // Keyed on the library controller, so the view is invalidated and saved items reloaded on
    // first composition and whenever a different controller arrives, but not on ordinary
    // recompositions.
    LaunchedEffect(library) {
        library.invalidate()
        saved.reload()
    }
    val slots = LocalLibrarySlots.current
    val port = LocalPlayback.current
    val segment = library.segment
    val segments = LibrarySegment.entries
    val state = rememberLazyListState()
    Column(modifier.fillMaxSize().ocTestId("library")) {
        // When moreCount returns a value for the segment's name, it is appended after a space
        // (label plus " 3" for a count of 3); a null count leaves the bare label.
        val labels = segments.map { s -> ocString(labelOf(s)) + (slots.moreCount(s.name)?.let { " $it" } ?: "") }
        // The selected index and the tapped index both map through LibrarySegment.entries, which
        // is also the order the labels were built in, so label, selection and tap stay aligned.
        TextTabs(labels, segments.indexOf(segment), ocString(OcStr.tab_library)) { library.show(segments[it]) }
        // weight(1f) gives the segment all the height left under the tab row.
        Box(Modifier.weight(1f)) {
            when (segment) {
                // These two segments are drawn by the platform slots, which receive the shared
                // list state instead of the LazyColumn below.
                LibrarySegment.DOWNLOADS -> slots.downloads(state)
                LibrarySegment.RECORDINGS -> slots.recordings(state)
                else -> LazyColumn(Modifier.fillMaxSize().ocTestId("library." + segment.name.lowercase()), state) {
                    // Downloads and Recordings never reach this inner when, so its final else only
                    // ever handles History.
                    when (segment) {
                        LibrarySegment.PODCASTS -> {
                            podcasts(library, latest, onPush, join)
                            // The latest episodes appear only when at least one show is followed.
                            if (library.view.podcasts.isNotEmpty()) latest(latest, onPush, play)
                        }
                        LibrarySegment.SAVED, LibrarySegment.BOOKMARKS -> {
                            // Saved and Bookmarks are one SavedController list, split here by
                            // kind.
                            val kind = if (segment == LibrarySegment.SAVED) SavedKind.SAVED else SavedKind.BOOKMARK
                            val list = saved.items.filter { it.kind == kind }
                            if (list.isEmpty()) item { PageNote(ocString(OcStr.page_empty)) }
                            // A row with a position is a bookmark, and Remove deletes that
                            // bookmark; a row without one is unsaved through save(item, false).
                            items(list, key = { it.id }) { s ->
                                val at = s.positionMs
                                OcRow(s.item.title, listOfNotNull(at?.let(::clockText), s.note ?: s.item.subtitle).joinToString(" · "), s.item.artwork,
                                    Modifier.ocClickable(s.item.title, Role.Button) {
                                        play(s.item)
                                        // The seek is deferred by SEEK_AFTER_MS through schedule
                                        // after play is requested. Without a playback port the
                                        // seek is skipped.
                                        if (at != null) schedule(SEEK_AFTER_MS) { port?.seekTo(at, SeekBy.BUTTON) }
                                    },
                                    trail = {
                                        TextButton({ if (at == null) saved.save(s.item, false) else saved.removeBookmark(s) }) {
                                            Text(ocString(OcStr.library_remove))
                                        }
                                    })
                            }
                        }
                        // The station rows are built by stations() below.
                        LibrarySegment.STATIONS -> stations(library, onPush)
                        else -> {
                            val history = library.view.history
                            if (history.isEmpty()) item {
                                SectionHeading(ocString(OcStr.library_empty_history_title), ocString(OcStr.library_empty_history))
                            }
                            // Keys join id and play time, so the same item played twice gives two
                            // rows with distinct keys, e.g. "42.1000" and "42.2000". A tap plays
                            // h.play when set, else h.item, and does nothing when both are null.
                            items(history, key = { "${it.id}.${it.playedAtMs}" }) { h ->
                                OcRow(h.title, h.subtitle, h.artwork, Modifier.ocClickable(h.title, Role.Button) { (h.play ?: h.item)?.let(play) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Delay in milliseconds between asking a bookmark's item to play and seeking it to the bookmarked
 * position.
 */
private const val SEEK_AFTER_MS = 800L

/**
 * Adds the followed part of the Podcasts segment in this order: the join card when given, the OPML
 * import, the shows with Unfollow, then the books under their own heading.
 */
private fun LazyListScope.podcasts(library: LibraryController, latest: LatestController, onPush: (Screen) -> Unit, join: JoinHost?) {
    val view = library.view
    // With a null join nothing is added. Otherwise its content is drawn inside a padded Column.
    join?.let { j -> item { Column(Modifier.padding(horizontal = OcDimens.screenPadding)) { j.content(this) } } }
    item {
        val personal = latest.personal
        // Chosen bytes go to the personal controller's importOpml. Null bytes, or no personal
        // controller, do nothing.
        val picker = LocalLibrarySlots.current.rememberOpmlPicker { bytes -> bytes?.let { personal?.importOpml(it) } }
        val import = personal?.ui
        // The effect reruns whenever the import state object changes. Once it reports Followed and
        // is no longer busy, the library view is invalidated so the newly followed shows are
        // listed.
        LaunchedEffect(import) { if (import?.outcome is ImportOutcome.Followed && !import.busy) library.invalidate() }
        // A null picker or a missing personal controller hides the import button and its outcome
        // text.
        if (personal != null && picker != null) {
            Column(Modifier.padding(horizontal = OcDimens.screenPadding)) {
                OutlinedButton(picker, Modifier.ocTestId("library.opml.import")) { Text(ocString(OcStr.desktop_opml_import)) }
                outcomeText(personal.ui.outcome, personal.ui.busy)?.let { Text(it) }
            }
        }
    }
    if (view.podcasts.isEmpty()) item { PageNote(ocString(OcStr.library_empty_podcasts)) }
    // The "show." and "book." key prefixes keep a show and a book with the same id from colliding
    // in one LazyColumn. A row without a slug falls back to an empty title and cannot be opened.
    items(view.podcasts, key = { "show." + it.id }) { row ->
        OcRow(row.title ?: row.slug.orEmpty(), null, row.artwork,
            Modifier.ocTestId("library.show." + row.id).ocClickable(row.title.orEmpty(), Role.Button) { row.slug?.let { onPush(Screen.Show(it)) } },
            trail = { Unfollow(library, row) })
    }
    // The books heading appears only when there are books.
    if (view.books.isNotEmpty()) item { SectionHeading(ocString(OcStr.library_books), null) }
    items(view.books, key = { "book." + it.id }) { row ->
        OcRow(row.title ?: row.slug.orEmpty(), null, row.artwork,
            Modifier.ocClickable(row.title.orEmpty(), Role.Button) { row.slug?.let { onPush(Screen.Book(it)) } })
    }
}

/**
 * Unfollow works in this order: it removes the row from the subscription list, tells the platform
 * slot, and then tells the detail slots the show is unfollowed. That last step happens only when
 * the row has a slug.
 */
@Composable
private fun Unfollow(library: LibraryController, row: LibraryRow) {
    val slots = LocalLibrarySlots.current
    val detail = LocalDetailSlots.current
    TextButton({
        library.setListed(LibraryList.SUBSCRIPTION, row, false)
        slots.onUnfollow(row)
        row.slug?.let { detail.onFollow(row.id, it, false) }
    }) { Text(ocString(OcStr.library_unfollow)) }
}

/**
 * Adds the Latest part: a heading, one status note, then one row per episode.
 */
private fun LazyListScope.latest(latest: LatestController, onPush: (Screen) -> Unit, play: (PlayableItem) -> Unit) {
    item { SectionHeading(ocString(OcStr.library_latest), null) }
    item {
        // Refreshes whenever this item is composed with a new controller.
        LaunchedEffect(latest) { latest.refresh() }
        val ui = latest.ui
        // Only the first matching case shows, so loading wins over offline and offline wins over
        // empty. With rows and neither flag set, nothing is drawn.
        when {
            ui.loading -> PageNote(ocString(OcStr.home_loading))
            ui.offline -> PageNote(ocString(OcStr.library_offline))
            ui.rows.isEmpty() -> PageNote(ocString(OcStr.page_empty))
        }
    }
    items(latest.ui.rows, key = { it.episode.id }) { r ->
        val item = episodePlayable(r.podcast, r.episode, System.currentTimeMillis())
        OcRow(r.episode.title, r.showTitle, r.episode.image ?: r.podcast.image,
            Modifier.ocTestId("library.latest." + r.episode.slug).ocClickable(r.episode.title, Role.Button) { onPush(Screen.Episode(r.podcast.slug, r.episode.slug)) },
            menu = item?.let { { ItemMenuButton(it) } },
            trail = item?.let { { CardPlayButton(r.episode.title, { play(it) }) } })
    }
}

/**
 * Adds the Stations segment: a Favourites/Played switch, then station rows from the chosen source.
 */
private fun LazyListScope.stations(library: LibraryController, onPush: (Screen) -> Unit) {
    val tabs = StationsTab.entries
    item {
        // The labels are listed favourites first and played second, while selection and taps go
        // through StationsTab.entries, so both must keep that order.
        TextTabs(listOf(ocString(OcStr.library_favourites), ocString(OcStr.library_played)), tabs.indexOf(library.stationsTab), ocString(OcStr.library_stations)) {
            library.jump(tabs[it])
        }
    }
    val view = library.view
    // Played rows come from the station records in history, taking the slug from the record's item
    // when there is one. distinctBy keeps only the first row per id, so three plays of station 7
    // give one row.
    val rows = if (library.stationsTab == StationsTab.FAVOURITES) view.stations
    else view.history.filter { it.kind == RecordKind.STATION }.map { LibraryRow(it.id, RecordKind.STATION, it.item?.stationSlug, it.title, it.artwork) }.distinctBy { it.id }
    if (rows.isEmpty()) item { PageNote(ocString(OcStr.library_empty_stations)) }
    items(rows, key = { it.id }) { row ->
        val name = row.title ?: row.slug.orEmpty()
        // A tap opens the station with its name and artwork as a hint. A row without a slug does
        // nothing when tapped and shows no badge pill.
        OcRow(name, null, logo = row.artwork, planned = true, modifier = Modifier.ocTestId("library.station." + row.id).ocClickable(name, Role.Button) {
            row.slug?.let { onPush(Screen.PlayStation(it, StationHint(name, row.artwork))) }
        }, menu = row.slug?.let { { StationBadgePill(it) } })
    }
}
