package com.talsatix.shared.catalog

import kotlinx.serialization.json.JsonObject

/** What a card opens: its [kind] names the page, [slug] (and [parentSlug] for an episode) the item. */
enum class CardKind { STATION, SHOW, EPISODE, BOOK, ARTIST, COLLECTION }

/** What playing a card starts: a station (its stream is looked up when the card has none) or an episode. */
sealed interface CardPlay {
    data class Station(val station: CatalogStation) : CardPlay
    data class Episode(val podcast: CatalogPodcast, val episode: CatalogEpisode) : CardPlay
}

/** One card of a home block, a collection or a browse page. */
data class HomeCard(
    val kind: CardKind,
    val id: String,
    val slug: String,
    val title: String,
    val subtitle: String? = null,
    val image: String? = null,
    val parentSlug: String? = null,
    val play: CardPlay? = null,
)

/** The home shelves the app knows by name; the others are [OTHER]. */
enum class ShelfId { HOT, TRENDING, NEW, STATIONS, PODCASTS, BOOKS, OTHER }

/** One block of the home page, top to bottom. */
sealed interface HomeBlock {
    val title: String

    data class Hero(override val title: String, val subtitle: String?, val card: HomeCard) : HomeBlock
    data class Shelf(val id: ShelfId, override val title: String, val cards: List<HomeCard>) : HomeBlock
    data class Chart(override val title: String, val cards: List<HomeCard>) : HomeBlock
}

/**
 * A card object: `kind` (station, show, episode, book, artist, collection), `id`, `slug`, `title`,
 * optional `subtitle` and `image`; a station may carry `streamUrl`, an episode its `show` and
 * `audioUrl`. Null when a required field is missing or the kind is unknown.
 */
fun cardOf(o: JsonObject, origin: String): HomeCard? {
    val kind = runCatching { CardKind.valueOf(o.str("kind").orEmpty().uppercase()) }.getOrNull() ?: return null
    val id = o.str("id") ?: return null
    val slug = o.str("slug") ?: return null
    val title = o.str("title") ?: o.str("name") ?: return null
    val image = absUrl(origin, o.str("image") ?: o.str("logo"))
    val show = o.obj("show")?.let { podcastOf(it, origin) }
    val play = when (kind) {
        CardKind.STATION -> stationOf(o, origin)?.let { CardPlay.Station(it) }
        CardKind.EPISODE -> show?.let { s -> episodeOf(o, origin)?.takeIf { it.audioUrl != null }?.let { CardPlay.Episode(s, it) } }
        else -> null
    }
    return HomeCard(kind, id, slug, title, o.str("subtitle") ?: show?.title, image, show?.slug, play)
}

/** The cards of [key] in [o], unreadable ones left out. */
fun cardsOf(o: JsonObject, key: String, origin: String): List<HomeCard> = o.objs(key).mapNotNull { cardOf(it, origin) }

/** The home page: `{"blocks":[{"type":"hero"|"shelf"|"chart", ...}]}`. Null when unreadable. */
fun parseHomeBlocks(body: String, origin: String): List<HomeBlock>? {
    val root = jsonObjectOf(body) ?: return null
    return root.objs("blocks").mapNotNull { b ->
        val title = b.str("title").orEmpty()
        when (b.str("type")) {
            "hero" -> b.obj("card")?.let { cardOf(it, origin) }?.let { HomeBlock.Hero(title, b.str("subtitle"), it) }
            "shelf" -> HomeBlock.Shelf(
                runCatching { ShelfId.valueOf(b.str("id").orEmpty().uppercase()) }.getOrDefault(ShelfId.OTHER),
                title, cardsOf(b, "cards", origin),
            )
            "chart" -> HomeBlock.Chart(title, cardsOf(b, "cards", origin))
            else -> null
        }
    }
}
