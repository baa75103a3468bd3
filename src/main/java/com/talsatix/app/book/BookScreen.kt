/*
 * Renders one audiobook through DetailPage, giving it the controller's state for the slug and a
 * refresh action. play builds player items from a chapter index and hands them to the playback
 * port. Play starts at chapter 0, and each chapter row plays from its own index onward. The
 * favourite button and the download controls appear only when they are provided.
 */
package com.talsatix.app.book

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.talsatix.app.detail.DetailPage
import com.talsatix.app.detail.clockText
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.CardPlayButton
import com.talsatix.app.ui.ExpandableText
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.MemberButton
import com.talsatix.app.ui.MemberControl
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.PrimaryPlayButton
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** An audiobook: its head, Play from the start, the favourite switch, then its chapters (each plays from there on). */
@Composable
fun BookScreen(book: BookController, favourite: BookFavourite?, slug: String, reachability: Reachability, modifier: Modifier) {
    // Keyed on slug, so moving to another book opens that one.
    LaunchedEffect(slug) { book.open(slug) }
    val port = LocalPlayback.current
    val downloads = LocalDetailSlots.current.downloads
    DetailPage(book.state(slug), { book.refresh(slug) }, modifier, "book") { page ->
        val play = { from: Int -> bookPlayables(page, System.currentTimeMillis(), from).takeIf { it.isNotEmpty() }?.let { port?.play(it, 0) } }
        item { SectionHeading(page.title, page.author) }
        item {
            Row(Modifier.padding(horizontal = OcDimens.screenPadding).ocTestId("book.actions"), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                PrimaryPlayButton(ocString(OcStr.player_play), page.title) { play(0) }
                favourite?.let { f ->
                    val on = f.isOn(page.id)
                    // on is read during composition, so a click sets the opposite of what is
                    // currently shown.
                    MemberButton(MemberControl(on) { f.set(page, !on) }, ocString(OcStr.book_favourite_on), ocString(OcStr.book_favourite))
                }
                downloads?.BookButton(bookPlayables(page, System.currentTimeMillis()))
            }
        }
        // The download button and the download status are both given every chapter from the start
        // of the book.
        downloads?.let { d -> item { d.BookStatus(bookPlayables(page, System.currentTimeMillis()), Modifier.padding(horizontal = OcDimens.screenPadding)) } }
        page.about?.let { item { ExpandableText(it, 3, ocString(OcStr.show_read_more), ocString(OcStr.show_show_less)) } }
        // i is the chapter's position in the whole chapter list, matching bookPlayables' from.
        // Rows are keyed on chapter id, and durations in seconds become milliseconds for
        // clockText.
        itemsIndexed(page.chapters, key = { _, c -> c.id }) { i, c ->
            OcRow(c.title, c.durationSeconds?.let { clockText(it * 1000) }, c.image ?: page.cover,
                trail = { CardPlayButton(c.title, { play(i) }, testTag = "book.chapter.$i") })
        }
    }
}
