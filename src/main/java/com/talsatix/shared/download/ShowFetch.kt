package com.talsatix.shared.download

import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.show.showPageRequest
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport

/** The result of fetching one show page. */
sealed interface ShowFetch {
    data class Page(val page: ShowPage) : ShowFetch
    /** The server answered, but with no readable page (gone, refused, garbled). */
    data class Failed(val status: Int) : ShowFetch
    /** No answer at all. */
    data object Unreachable : ShowFetch
}

/** Show pages by slug over [transport]. */
fun showFetchOf(transport: SyncTransport): (String) -> ShowFetch = { slug ->
    val request = showPageRequest(slug)
    if (request == null) ShowFetch.Failed(0)
    else when (val a = runCatching { transport.exchange(request) }.getOrNull()) {
        is SyncAnswer.Http -> if (a.status == 200) parseShowPage(a.body, "")?.let { ShowFetch.Page(it) } ?: ShowFetch.Failed(a.status)
            else ShowFetch.Failed(a.status)
        else -> ShowFetch.Unreachable
    }
}
