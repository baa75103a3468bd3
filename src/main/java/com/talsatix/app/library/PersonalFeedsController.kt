package com.talsatix.app.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.Opml
import com.talsatix.shared.library.OpmlShow
import com.talsatix.shared.library.slugOfShowPage
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.personalFeedId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString
import java.util.concurrent.Executor

/** How an OPML import ended. */
sealed interface ImportOutcome {
    /** [count] shows are followed now. */
    data class Followed(val count: Int) : ImportOutcome
    /** The file is not an OPML subscription list. */
    data object Unreadable : ImportOutcome
}

/** The import as drawn: the last outcome, and whether one is running. */
data class PersonalFeedsUi(val outcome: ImportOutcome? = null, val busy: Boolean = false)

/**
 * Follows the shows of an OPML file: a show of the site by its page (read through [showFetch]
 * for its id), any other by its feed, which [followed] then reads on this machine. Reading runs
 * on [net], the store on [io]; [onChanged] follows a successful import.
 */
class PersonalFeedsController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val net: Executor,
    private val showFetch: (String) -> ShowFetch,
    private val followed: FollowedSource,
    private val log: (String) -> Unit,
    private val onChanged: () -> Unit,
) {
    var ui by mutableStateOf(PersonalFeedsUi())
        private set

    fun importOpml(bytes: ByteArray) {
        if (ui.busy) return
        ui = ui.copy(busy = true)
        net.execute {
            val shows = Opml.parse(bytes)
            val rows = shows?.map { it to catalogRow(it) }
            io.execute {
                val outcome = if (rows == null) ImportOutcome.Unreadable else ImportOutcome.Followed(follow(rows))
                log("opml import $outcome")
                main.execute { ui = PersonalFeedsUi(outcome, busy = false) }
                if ((outcome as? ImportOutcome.Followed)?.count ?: 0 > 0) onChanged()
            }
        }
    }

    /** A show of the site, as its page names it; null when it is not one or can't be read. */
    private fun catalogRow(show: OpmlShow): LibraryRow? {
        val slug = slugOfShowPage(show.pageUrl) ?: return null
        val page = (showFetch(slug) as? ShowFetch.Page)?.page?.show?.podcast ?: return null
        return LibraryRow(page.id, RecordKind.SHOW, page.slug, page.title, page.image)
    }

    private fun follow(rows: List<Pair<OpmlShow, LibraryRow?>>): Int {
        val acct = account()
        val s = store()
        var n = 0
        for ((show, catalog) in rows) {
            val row = catalog ?: show.feedUrl?.let { feed ->
                followed.add(acct, feed)
                LibraryRow(personalFeedId(feed), RecordKind.SHOW, personalFeedId(feed), show.title)
            } ?: continue
            s.putLibraryRow(acct, LibraryList.SUBSCRIPTION, row)
            n++
        }
        return n
    }
}

/** The line under the import row: running, how many shows were followed, or why none. */
@Composable
fun outcomeText(outcome: ImportOutcome?, busy: Boolean): String? = when {
    busy -> ocString(OcStr.desktop_opml_import_busy)
    outcome is ImportOutcome.Followed -> ocPlural(OcPlural.desktop_opml_import_done, outcome.count, outcome.count)
    outcome == ImportOutcome.Unreadable -> ocString(OcStr.desktop_opml_import_unreadable)
    else -> null
}
