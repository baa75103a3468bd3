/*
 * Collections from the server: builds the hub and page requests and reads their JSON answers,
 * resolving image addresses against the given origin with absUrl. The hub parser keeps only cards
 * with an id, and the page parser needs an id for the page itself. Either parser returns null when
 * jsonObjectOf does.
 */
package com.talsatix.shared.collections

import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.catalog.absUrl
import com.talsatix.shared.catalog.cardsOf
import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.long
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.str
import com.talsatix.shared.sync.SyncRequest

/** A collection as the hub lists it. */
data class CollectionCard(val id: String, val title: String, val image: String?, val count: Int)

data class CollectionsHub(val cards: List<CollectionCard>)

/**
 * items holds the cards that cardsOf reads from the page's items array.
 */
data class CollectionPage(val id: String, val title: String, val about: String?, val items: List<HomeCard>)

/** The cache key of collection [id]. */
fun collectionKey(id: String): String = "collection:$id"

fun collectionsHubRequest(etag: String?): SyncRequest = getRequest("/v1/collections", etag)

/**
 * The id goes through enc before it joins the path, and etag is passed on to getRequest.
 */
fun collectionPageRequest(id: String, etag: String?): SyncRequest = getRequest("/v1/collections/${enc(id)}", etag)

/** `{"cards":[{id,title,image,count}]}`. */
fun parseCollectionsHub(body: String, origin: String): CollectionsHub? = jsonObjectOf(body)?.let { root ->
    CollectionsHub(
        root.objs("cards").mapNotNull { c ->
            CollectionCard(c.str("id") ?: return@mapNotNull null, c.str("title").orEmpty(), absUrl(origin, c.str("image")), c.long("count")?.toInt() ?: 0)
        },
    )
}

/** `{"id","title","about","items":[card...]}`. */
fun parseCollectionPage(body: String, origin: String): CollectionPage? = jsonObjectOf(body)?.let { root ->
    CollectionPage(root.str("id") ?: return null, root.str("title").orEmpty(), root.str("about"), cardsOf(root, "items", origin))
}
