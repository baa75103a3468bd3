/*
 * Writes and reads OPML 2.0 subscription lists. build writes a head with the escaped title and
 * nowMs as an RFC 1123 UTC date, then one rss outline per show. parse reads any outline that
 * carries a feed or a page address, using a parser that refuses DTDs.
 */
package com.talsatix.shared.library

import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

/** OPML 2.0 subscription lists: [build] writes one, [parse] reads one. */
object Opml {
    fun build(title: String, nowMs: Long, shows: List<OpmlShow>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"2.0\">\n  <head>\n")
        append("    <title>").append(esc(title)).append("</title>\n")
        append("    <dateCreated>")
            .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(nowMs).atOffset(ZoneOffset.UTC)))
            .append("</dateCreated>\n  </head>\n  <body>\n")
        for (s in shows) {
            append("    <outline type=\"rss\" text=\"").append(esc(s.title)).append("\" title=\"").append(esc(s.title))
                .append("\" htmlUrl=\"").append(esc(s.pageUrl)).append('"')
            // xmlUrl is written only for a known feed, while htmlUrl is always written; parse
            // reads xmlUrl back as the feed.
            s.feedUrl?.let { append(" xmlUrl=\"").append(esc(it)).append('"') }
            append("/>\n")
        }
        append("  </body>\n</opml>\n")
    }

    /**
     * The shows of an OPML document, in document order (nested outlines included); an outline
     * needs a feed or a page address. Null when the bytes are not OPML.
     */
    fun parse(bytes: ByteArray): List<OpmlShow>? {
        // Any failure here gives null, including a document that declares a DOCTYPE.
        val doc = runCatching {
            val f = DocumentBuilderFactory.newInstance()
            // No DTDs and no external entities: the file comes from anywhere.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
            f.isExpandEntityReferences = false
            f.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
        }.getOrNull() ?: return null
        if (doc.documentElement?.tagName?.lowercase() != "opml") return null
        // getElementsByTagName searches the whole tree, so nested outlines come back in document
        // order.
        val outlines = doc.getElementsByTagName("outline")
        return (0 until outlines.length).mapNotNull { i ->
            val o = outlines.item(i) as Element
            // getAttribute gives an empty string for a missing attribute, so a missing or blank
            // xmlUrl becomes null.
            val feed = o.getAttribute("xmlUrl").trim().ifEmpty { null }
            val page = o.getAttribute("htmlUrl").trim()
            if (feed == null && page.isEmpty()) return@mapNotNull null
            val title = o.getAttribute("title").trim().ifEmpty { o.getAttribute("text").trim() }
            // The title falls back from title to text, then to the feed, then to the page. For
            // example, an outline with only htmlUrl="p" gets the title "p".
            OpmlShow(title.ifEmpty { feed ?: page }, page, feed)
        }
    }

    /**
     * Escapes the five XML special characters and turns control characters other than tab into
     * spaces. For example, a newline in a title becomes a space.
     */
    private fun esc(s: String): String = buildString {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> if (c < ' ' && c != '\t') append(' ') else append(c)
        }
    }
}
