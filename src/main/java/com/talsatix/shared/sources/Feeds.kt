/*
 * Turns the bytes of an RSS feed into a show page, and derives stable ids from addresses by
 * hashing. parseFeed parses the XML with DTDs refused, takes the first channel and reads its head
 * and items through child. hashOf gives both the podcast id of a feed and each episode's slug, so
 * the same feed and guid map to the same ids on every read.
 */
package com.talsatix.shared.sources

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.show.ShowHead
import com.talsatix.shared.show.ShowPage
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

/** The podcast id (and slug) of a personal feed: `feed-` and a hash of its address. */
fun personalFeedId(feedUrl: String): String = "feed-" + hashOf(feedUrl.trim()).take(16)

/**
 * An RSS feed as a show page for [podcastId]: the channel's title and image, and each item
 * with an enclosure as an episode, newest first. Null when the bytes are not RSS.
 */
fun parseFeed(bytes: ByteArray, podcastId: String): ShowPage? {
    // The builder refuses any DOCTYPE, reaches no external DTD and expands no entities; such a
    // document, or one that is not well-formed XML, throws here and parseFeed returns null.
    val doc = runCatching {
        val f = DocumentBuilderFactory.newInstance()
        f.isNamespaceAware = true
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        f.isExpandEntityReferences = false
        f.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
    }.getOrNull() ?: return null
    // Only the first channel element is read; bytes that parse but have no channel give null.
    val channel = doc.getElementsByTagName("channel").item(0) as? Element ?: return null
    val title = channel.child("title")?.textContent?.trim().orEmpty().ifEmpty { podcastId }
    // getAttribute returns an empty string when href is missing, hence ifBlank; the plain RSS
    // image's url child is the fallback.
    val image = channel.child("image", ITUNES)?.getAttribute("href")?.ifBlank { null }
        ?: channel.child("image")?.child("url")?.textContent?.trim()
    val podcast = CatalogPodcast(podcastId, podcastId, title, image)
    val items = channel.getElementsByTagName("item")
    val episodes = (0 until items.length).mapNotNull { i ->
        val item = items.item(i) as Element
        // Items whose enclosure is missing or has a blank url are dropped here.
        val audio = item.child("enclosure")?.getAttribute("url")?.trim()?.ifEmpty { null } ?: return@mapNotNull null
        // The guid, else the audio address, is hashed; its first 16 hex digits are the slug, so
        // the episode id "podcastId:slug" stays the same across reads while the guid does.
        val key = item.child("guid")?.textContent?.trim()?.ifEmpty { null } ?: audio
        val slug = hashOf(key).take(16)
        CatalogEpisode(
            id = "$podcastId:$slug",
            slug = slug,
            title = item.child("title")?.textContent?.trim().orEmpty().ifEmpty { slug },
            audioUrl = audio,
            image = item.child("image", ITUNES)?.getAttribute("href")?.ifBlank { null },
            durationSeconds = item.child("duration", ITUNES)?.textContent?.let(::seconds),
            publishedAtMs = item.child("pubDate")?.textContent?.trim()?.let { d ->
                runCatching { ZonedDateTime.parse(d, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull()
            },
        )
    }
    // Undated items sort as Long.MIN_VALUE and come last; the sort is stable, so equal dates keep
    // feed order.
    return ShowPage(ShowHead(podcast, channel.child("description")?.textContent?.trim()), episodes.sortedByDescending { it.publishedAtMs ?: Long.MIN_VALUE })
}

private const val ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd"

/** "1:02:03", "62:03" or "3723" as seconds. */
private fun seconds(text: String): Long? =
    text.trim().split(':').map { it.toLongOrNull() ?: return null }.fold(0L) { acc, n -> acc * 60 + n }

/**
 * Only direct children are searched, by local name (or tag name when the parser gives none); with
 * ns null only an element in no namespace matches, so "image" never picks up itunes:image.
 */
private fun Element.child(name: String, ns: String? = null): Element? {
    val nodes = childNodes
    for (i in 0 until nodes.length) {
        val e = nodes.item(i) as? Element ?: continue
        if ((e.localName ?: e.tagName) == name && (ns == null && e.namespaceURI == null || e.namespaceURI == ns)) return e
    }
    return null
}

/**
 * Lower-case hex of the SHA-256 of the text's UTF-8 bytes, 64 characters; callers keep the first
 * 16.
 */
private fun hashOf(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
