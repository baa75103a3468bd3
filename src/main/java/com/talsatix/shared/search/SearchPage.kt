package com.talsatix.shared.search

import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.CardPlay
import com.talsatix.shared.catalog.cardOf
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.str
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.sync.SyncRequest

/** The scopes of the search results. */
enum class SearchTab { ALL, RADIO, PODCAST }

/** What a result row is. */
enum class ResultKind { STATION, SHOW, EPISODE, BOOK, ARTIST }

/** One search result; [parentSlug] is the show of an episode, [play] what its play button starts. */
data class SearchRow(
    val kind: ResultKind,
    val id: String,
    val slug: String,
    val title: String,
    val subtitle: String?,
    val image: String?,
    val parentSlug: String? = null,
    val play: CardPlay? = null,
)

/** One page of results; [next] is the cursor of the page after it, null on the last. */
data class SearchPage(val rows: List<SearchRow>, val next: String?)

/** The tabs a row of [kind] shows in. */
fun tabsOf(kind: ResultKind): Set<SearchTab> = when (kind) {
    ResultKind.STATION -> setOf(SearchTab.ALL, SearchTab.RADIO)
    ResultKind.SHOW, ResultKind.EPISODE -> setOf(SearchTab.ALL, SearchTab.PODCAST)
    else -> setOf(SearchTab.ALL)
}

/** The search of [query] in [tab] from [cursor]; null for a blank query. */
fun searchPageRequest(query: String, tab: SearchTab, cursor: String? = null): SyncRequest? {
    val q = query.trim().takeIf { it.isNotEmpty() } ?: return null
    return getRequest("/v1/search?q=${enc(q.take(200))}&tab=${tab.name.lowercase()}" + (cursor?.let { "&cursor=${enc(it)}" } ?: ""))
}

/** A search page `{"rows":[card...], "next": cursor?}`, keeping only rows of [tab]. Null when unreadable. */
fun parseSearchPage(body: String, origin: String, tab: SearchTab): SearchPage? {
    val root = jsonObjectOf(body) ?: return null
    val rows = root.objs("rows").mapNotNull { o ->
        val card = cardOf(o, origin) ?: return@mapNotNull null
        val kind = when (card.kind) {
            CardKind.STATION -> ResultKind.STATION
            CardKind.SHOW -> ResultKind.SHOW
            CardKind.EPISODE -> ResultKind.EPISODE
            CardKind.BOOK -> ResultKind.BOOK
            CardKind.ARTIST -> ResultKind.ARTIST
            CardKind.COLLECTION -> return@mapNotNull null
        }
        SearchRow(kind, card.id, card.slug, card.title, card.subtitle, card.image, card.parentSlug, card.play)
            .takeIf { tab in tabsOf(kind) }
    }
    return SearchPage(rows, root.str("next"))
}
