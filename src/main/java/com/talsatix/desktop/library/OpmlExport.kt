/*
 * Builds an OPML export of the current account's subscriptions and saves it where the user picks.
 * Work hops threads: the store read and any feed-url merge run on io, the save dialog runs on
 * main, the file write returns to io, and the outcome is posted back to main. The observable
 * result records Failed, NoShows or Saved, and stays null if the dialog is cancelled.
 */
package com.talsatix.desktop.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.library.Opml
import com.talsatix.shared.library.OpmlShow
import com.talsatix.shared.library.showPageUrl
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import java.nio.file.Files
import java.util.concurrent.Executor

/** Exports the subscriptions as an OPML file picked through a save dialog. */
class OpmlExport(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val chooser: SaveChooser,
    private val nowMs: () -> Long,
    private val feeds: (AccountId) -> List<OpmlShow>? = { null },
    private val dialogTitle: () -> String,
) {
    // Reset to null by export, then written only through finish on the main executor; a cancelled
    // or failed dialog leaves it null.
    var result by mutableStateOf<OpmlResult?>(null)
        private set

    fun export() {
        result = null
        io.execute {
            val acct = account()
            // The DEVICE account counts as signed out, so no remote feed urls are merged in.
            val signedOut = acct == AccountId.DEVICE
            val local = runCatching { shows(store(), acct) }.getOrNull()
            // Remote feed lookup happens only for a signed-in, non-empty list; if feeds throws,
            // the null passed on makes withFeeds keep the local list.
            val toWrite = if (local != null && !signedOut && local.isNotEmpty()) {
                withFeeds(local, runCatching { feeds(acct) }.getOrNull())
            } else {
                local
            }
            when {
                // Null means the store read threw; an empty list reports NoShows without opening a
                // dialog.
                toWrite == null -> finish(OpmlResult.Failed)
                toWrite.isEmpty() -> finish(OpmlResult.NoShows)
                else -> main.execute { pick(toWrite, signedOut) }
            }
        }
    }

    // An exception from the chooser is handled like a cancel: nothing is written and result is not
    // set.
    private fun pick(shows: List<OpmlShow>, signedOut: Boolean) {
        val path = runCatching { chooser.choose(dialogTitle(), OPML_DEFAULT_NAME) }.getOrNull()
            ?: return // cancelled or the dialog failed
        io.execute {
            val ok = runCatching {
                Files.write(path, Opml.build(OPML_TITLE, nowMs(), shows).toByteArray(Charsets.UTF_8))
            }.isSuccess
            finish(
                if (ok) {
                    OpmlResult.Saved(shows.size, signedOut)
                } else {
                    OpmlResult.Failed
                },
            )
        }
    }

    // Posting to main keeps every result write on one thread.
    private fun finish(r: OpmlResult) = main.execute { result = r }

    companion object {
        /**
         * Merge server-known feed urls into pageUrl-identified entries. A failed fetch (null)
         * returns the local list unchanged.
         */
        fun withFeeds(local: List<OpmlShow>, remote: List<OpmlShow>?): List<OpmlShow> {
            // Remote entries without a feedUrl are skipped; for a repeated pageUrl the last entry
            // wins.
            val byPage = remote
                ?.mapNotNull { r -> r.feedUrl?.let { r.pageUrl to it } }
                ?.toMap()
                ?: return local
            // A local show with no remote match gets feedUrl null.
            return local.map { it.copy(feedUrl = byPage[it.pageUrl]) }
        }

        // Subscriptions with a blank slug are dropped; a blank title falls back to the slug.
        // Sorted by title (case-insensitive), then by page url.
        fun shows(s: LocalStore, acct: AccountId): List<OpmlShow> = s
            .libraryRows(acct, LibraryList.SUBSCRIPTION)
            .mapNotNull { r ->
                val slug = r.slug?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Example: slug "abc" with title " " yields title "abc" and pageUrl
                // showPageUrl("abc").
                OpmlShow(
                    title = r.title?.takeIf { it.isNotBlank() } ?: slug,
                    pageUrl = showPageUrl(slug),
                )
            }
            .sortedWith(compareBy({ it.title.lowercase() }, { it.pageUrl }))
    }
}
