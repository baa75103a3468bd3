package com.talsatix.app.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.detail.okOrNotModified
import com.talsatix.shared.catalog.CardPlay
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchPage
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.search.parseSearchPage
import com.talsatix.shared.search.searchPageRequest
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** The rows of one query in one tab so far; [hasMore] while a next page can be read. */
data class ResultsUi(val status: DetailStatus, val rows: List<SearchRow>, val hasMore: Boolean)

/**
 * Search: the recent searches, suggestions while typing, and the paged results of a query per tab.
 * Stations come from the server, else from the local station catalogue, else from [rbFallback].
 */
class SearchController(
    private val transport: SyncTransport,
    private val recent: RecentStore,
    private val store: Executor,
    private val net: Executor,
    private val main: Executor,
    private val schedule: (Long, Runnable) -> () -> Unit,
    private val reachability: () -> Reachability,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val local: LocalStations,
    private val rbFallback: RbFallback,
) {
    var recents: List<String> by mutableStateOf(emptyList())
        private set

    /** Rows for what is being typed; empty for a blank text. */
    var suggestions: List<SearchRow> by mutableStateOf(emptyList())
        private set

    private val results = HashMap<Pair<String, SearchTab>, SearchResults>()
    private var pendingSuggest: (() -> Unit)? = null
    private var typed = ""

    /** Reads the recent searches. */
    fun load() = store.execute {
        val list = recent.load()
        main.execute { recents = list }
    }

    /** Remembers [query] as the newest recent search. */
    fun submit(query: String) {
        val q = query.trim().takeIf { it.isNotEmpty() } ?: return
        val list = (listOf(q) + recents.filter { !it.equals(q, ignoreCase = true) }).take(MAX_RECENTS)
        recents = list
        store.execute { recent.save(list) }
    }

    /** A result was opened: its title counts as a recent search. */
    fun opened(row: SearchRow) {
        log("OcSearch", "opened kind=${row.kind}")
        submit(row.title)
    }

    /** The text in the search field changed: the old suggestions go, the new ones follow after a short pause. */
    fun type(text: String) {
        if (text != typed) suggestions = emptyList()
        typed = text
        pendingSuggest?.invoke()
        if (text.isBlank()) return
        pendingSuggest = schedule(SUGGEST_DELAY_MS, Runnable {
            net.execute {
                val rows = pageOf(text, SearchTab.ALL, null)?.rows.orEmpty().take(MAX_SUGGESTIONS)
                main.execute { if (typed == text) suggestions = rows }
            }
        })
    }

    /** The results of [query] in [tab], the first page read on first use. */
    fun resultsFor(query: String, tab: SearchTab): SearchResults =
        results.getOrPut(query.trim() to tab) { SearchResults(query.trim(), tab).also { it.more() } }

    private fun pageOf(query: String, tab: SearchTab, cursor: String?): SearchPage? {
        if (reachability() == Reachability.DOWN) return null
        val request = searchPageRequest(query, tab, cursor) ?: return SearchPage(emptyList(), null)
        val answer = transport.okOrNotModified(request)?.takeIf { it.status == 200 } ?: return null
        return parseSearchPage(answer.body, CONTENT_ORIGIN, tab)
    }

    /** Stations for a query the server gave none for: the local catalogue, then the fallback. */
    private fun stationsElsewhere(query: String): List<SearchRow> {
        val found = local.search(query, MAX_LOCAL).ifEmpty { runCatching { rbFallback.search(query) }.getOrDefault(emptyList()) }
        return found.map { it.row() }
    }

    private fun CatalogStation.row() = SearchRow(ResultKind.STATION, id, slug, name, listOfNotNull(city, country).joinToString(", ").ifEmpty { null }, logo, play = CardPlay.Station(this))

    /** One query in one tab, read page by page. */
    inner class SearchResults internal constructor(val query: String, val tab: SearchTab) {
        var ui: ResultsUi by mutableStateOf(ResultsUi(DetailStatus.LOADING, emptyList(), false))
            private set
        private var cursor: String? = null
        private var busy = false

        /** Reads the next page (or the first again after a failure). */
        fun more() {
            if (busy || (ui.status != DetailStatus.LOADING && ui.status != DetailStatus.FAILED && !ui.hasMore)) return
            busy = true
            val started = nowMs()
            net.execute {
                val page = pageOf(query, tab, cursor)
                val first = cursor == null
                var rows = page?.rows.orEmpty()
                if (first && tab != SearchTab.PODCAST && rows.none { it.kind == ResultKind.STATION }) rows = rows + stationsElsewhere(query)
                log("OcSearch", "page tab=$tab rows=${rows.size} server=${page != null} ms=${nowMs() - started}")
                main.execute {
                    busy = false
                    if (page == null && !first) return@execute
                    val all = (if (first) emptyList() else ui.rows) + rows
                    cursor = page?.next
                    ui = ResultsUi(
                        when {
                            all.isNotEmpty() -> DetailStatus.READY
                            page == null -> DetailStatus.FAILED
                            else -> DetailStatus.EMPTY
                        },
                        all, page?.next != null,
                    )
                }
            }
        }
    }

    private companion object {
        const val MAX_RECENTS = 10
        const val MAX_SUGGESTIONS = 6
        const val MAX_LOCAL = 20
        const val SUGGEST_DELAY_MS = 300L
    }
}
