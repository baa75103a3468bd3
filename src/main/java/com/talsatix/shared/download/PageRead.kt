package com.talsatix.shared.download

import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.ShowPage

/** How a pass over the followed shows' pages went: [OUTAGE] = no page and no answer. */
enum class AutoResult { OK, OUTAGE }

/** One show's page as read for [podcastId]. */
data class ShowPageRead(val podcastId: String, val page: ShowPage)

/** The pages read in one pass and how many shows failed. */
data class PageReadOutcome(val result: AutoResult, val pages: List<ShowPageRead>, val failed: Int)

/** A show's playable episodes, newest first. */
data class AutoShow(val podcastId: String, val episodes: List<PlayableItem>)

/**
 * Reads each (podcast id, slug) target's page through [fetch], in order. The pass is an
 * [AutoResult.OUTAGE] when no page came back and at least one fetch got no answer.
 */
fun readShowPages(targets: List<Pair<String, String>>, fetch: (String) -> ShowFetch): PageReadOutcome {
    val pages = ArrayList<ShowPageRead>()
    var failed = 0
    var unreachable = 0
    for ((id, slug) in targets) {
        when (val f = fetch(slug)) {
            is ShowFetch.Page -> pages += ShowPageRead(id, f.page)
            is ShowFetch.Failed -> failed++
            ShowFetch.Unreachable -> { failed++; unreachable++ }
        }
    }
    val result = if (pages.isEmpty() && unreachable > 0) AutoResult.OUTAGE else AutoResult.OK
    return PageReadOutcome(result, pages, failed)
}

/** Each read page's episodes as player items, newest first; unplayable ones are left out. */
fun autoShowsOf(read: PageReadOutcome, nowMs: Long): List<AutoShow> = read.pages.map { r ->
    AutoShow(r.podcastId, r.page.episodes.mapNotNull { episodePlayable(r.page.show.podcast, it, nowMs) })
}
