package com.talsatix.app.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.library.StationsTab
import com.talsatix.shared.library.HistoryRow
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import java.util.concurrent.Executor

/**
 * The Library screen's state: the [view] read from the store on [io] (again on each
 * [invalidate]), the segment shown, and whether a sync is running. When the device's signed-out
 * library gives way to an account, [adoptSaved] hands that account the guest's saved items.
 */
class LibraryController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val fill: LibraryFill,
    private val adoptSaved: (AccountId) -> Unit,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
) {
    var view by mutableStateOf(LibraryView())
        private set

    var segment by mutableStateOf(LibrarySegment.PODCASTS)
        private set

    var stationsTab by mutableStateOf(StationsTab.FAVOURITES)
        private set

    /** Set by the app while a sync runs. */
    var syncRunning by mutableStateOf(false)

    val syncing: Boolean
        get() = syncRunning

    // The account the last read was for; io thread only.
    private var lastAccount: AccountId? = null

    /** Reads the library again. */
    fun invalidate() = io.execute {
        runCatching {
            val acct = account()
            if (lastAccount == AccountId.DEVICE && acct != AccountId.DEVICE) adoptSaved(acct)
            lastAccount = acct
            val s = store()
            val podcasts = s.libraryRows(acct, LibraryList.SUBSCRIPTION)
            val next = LibraryView(
                podcasts = podcasts,
                stations = s.libraryRows(acct, LibraryList.STATION),
                history = s.recentPlays(acct, HISTORY_MAX).map { (item, at) -> historyOf(item, at) },
                books = s.libraryRows(acct, LibraryList.BOOK),
            )
            main.execute { view = next }
            fill.fill(acct, podcasts) { filled -> main.execute { if (view.podcasts == podcasts) view = view.copy(podcasts = filled) } }
        }.onFailure { log("OcLibrary", "read failed ${it.javaClass.simpleName}") }
    }

    /** Follows a show, or keeps a favourite station ([on]), or drops it; then reads again. */
    fun setListed(list: LibraryList, row: LibraryRow, on: Boolean) = io.execute {
        val acct = account()
        val result = if (on) store().putLibraryRow(acct, list, row) else store().removeLibraryRow(acct, list, row.id)
        log("OcLibrary", "${list.name} ${row.id} on=$on ${result.name} at=${nowMs()}")
        invalidate()
    }

    fun showPodcasts() {
        segment = LibrarySegment.PODCASTS
    }

    fun showRecordings() {
        segment = LibrarySegment.RECORDINGS
    }

    fun showBookmarks() {
        segment = LibrarySegment.BOOKMARKS
    }

    fun show(to: LibrarySegment) {
        segment = to
    }

    /** Opens the stations segment at [tab]. */
    fun jump(tab: StationsTab) {
        segment = LibrarySegment.STATIONS
        stationsTab = tab
    }

    private fun historyOf(item: PlayableItem, atMs: Long): HistoryRow {
        val live = item.kind == PlayableKind.RADIO
        return HistoryRow(
            kind = if (live) RecordKind.STATION else RecordKind.EPISODE,
            id = item.ref?.id ?: item.stationSlug ?: item.id,
            title = item.title,
            subtitle = item.subtitle,
            artwork = item.artwork,
            item = item,
            play = item,
            playedAtMs = atMs,
        )
    }

    private companion object {
        const val HISTORY_MAX = 200L
    }
}
