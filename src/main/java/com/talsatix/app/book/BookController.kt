/*
 * Reads audiobook pages and turns their chapters into player items. parseBookPage builds a
 * BookPage from JSON and requires id, slug and title. bookPlayables dresses the book as a podcast
 * so that each chapter goes through the episode rules. BookController loads pages through
 * DetailRead under the key book:<slug>. When that read has failed, it falls back to a book kept
 * locally.
 */
package com.talsatix.app.book

import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailState
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.absUrl
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.episodeOf
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.str
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** An audiobook: its chapters play in order, each as an episode of the book. */
data class BookPage(
    val id: String,
    val slug: String,
    val title: String,
    val author: String?,
    val cover: String?,
    val about: String?,
    val chapters: List<CatalogEpisode>,
)

/** `{"id","slug","title","author","cover","about","chapters":[episode...]}`. */
fun parseBookPage(body: String, origin: String): BookPage? = jsonObjectOf(body)?.let { o ->
    BookPage(
        o.str("id") ?: return null, o.str("slug") ?: return null, o.str("title") ?: return null,
        o.str("author"), absUrl(origin, o.str("cover")), o.str("about"),
        o.objs("chapters").mapNotNull { episodeOf(it, origin) },
    )
}

/** The chapters of [book] as player items, from chapter [from] on. */
fun bookPlayables(book: BookPage, nowMs: Long, from: Int = 0): List<PlayableItem> {
    // The book stands in as a show with its own id, slug, title and cover, so that episodePlayable
    // can build an item for each chapter. Chapters for which it returns null are left out.
    val asShow = CatalogPodcast(book.id, book.slug, book.title, book.cover)
    // drop(from) runs before any chapters are left out, so from counts raw chapters. With five
    // chapters and from = 2, the list holds items for chapters 3 to 5 at most. A from past the end
    // gives an empty list.
    return book.chapters.drop(from).mapNotNull { episodePlayable(asShow, it, nowMs) }
}

/** Book pages by slug, through the screen cache; [local] answers for a book kept on this computer when the server can't. */
class BookController(
    cache: ScreenCache,
    private val local: (String) -> BookPage?,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    nowMs: () -> Long,
    log: (String, String) -> Unit,
) {
    /**
     * The slug is encoded into the path with enc, and the etag passed to requestFor goes into the
     * GET. itemCount reports the number of chapters.
     */
    private val reader = DetailRead<BookPage>(
        "OcBook", "BOOK", cache, transport, io, net, main, nowMs, log,
        keyFor = { "book:$it" },
        requestFor = { slug, etag -> getRequest("/v1/books/${enc(slug)}", etag) },
        parse = { parseBookPage(it, CONTENT_ORIGIN) },
        itemCount = { it.chapters.size },
    )

    fun open(slug: String) = reader.open(slug)

    fun refresh(slug: String) = reader.refresh(slug)

    /**
     * Only a FAILED read falls back to the local book; every other status passes through
     * unchanged. With no local book, the failed state itself is returned.
     */
    fun state(slug: String): DetailState<BookPage> {
        val s = reader.state(slug)
        if (s.status != DetailStatus.FAILED) return s
        return local(slug)?.let { DetailState(DetailStatus.READY, it) } ?: s
    }
}
