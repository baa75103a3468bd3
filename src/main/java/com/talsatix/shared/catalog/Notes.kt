package com.talsatix.shared.catalog

/** A piece of episode notes: plain text, a link, or a time stamp that seeks. */
sealed interface NoteSpan {
    val text: String

    data class Text(override val text: String) : NoteSpan
    data class Link(override val text: String) : NoteSpan
    data class Time(override val text: String) : NoteSpan
}

/** One paragraph or list item of the notes. */
data class NoteBlock(val spans: List<NoteSpan>)

data class Notes(val blocks: List<NoteBlock>)

private val BLOCK_BREAK = Regex("(?i)<\\s*(/p|br\\s*/?|/li|/h[1-6]|/div)\\s*>")
private val LINK = Regex("(?is)<a\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a\\s*>")
private val TAG = Regex("<[^>]*>")
private val TIME = Regex("\\b(?:\\d{1,2}:)?\\d{1,2}:\\d{2}\\b")
private val ENTITIES = mapOf("&amp;" to "&", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'", "&nbsp;" to " ")

private fun plain(html: String): String =
    ENTITIES.entries.fold(TAG.replace(html, "")) { s, (k, v) -> s.replace(k, v) }.replace(Regex("\\s+"), " ")

/**
 * Episode notes from their HTML: paragraphs, line breaks and list items end blocks; `<a href>`
 * becomes a [NoteSpan.Link]; `mm:ss` and `h:mm:ss` in text become [NoteSpan.Time]; other tags go.
 */
fun parseNotes(html: String): Notes = Notes(
    html.split(BLOCK_BREAK).mapNotNull { part ->
        val spans = ArrayList<NoteSpan>()
        var at = 0
        for (m in LINK.findAll(part)) {
            textSpans(plain(part.substring(at, m.range.first)), spans)
            plain(m.groupValues[2]).trim().takeIf { it.isNotEmpty() }?.let { spans += NoteSpan.Link(it) }
            at = m.range.last + 1
        }
        textSpans(plain(part.substring(at)), spans)
        spans.takeIf { s -> s.any { it.text.isNotBlank() } }?.let { NoteBlock(it) }
    },
)

private fun textSpans(text: String, out: MutableList<NoteSpan>) {
    var at = 0
    for (m in TIME.findAll(text)) {
        if (m.range.first > at) out += NoteSpan.Text(text.substring(at, m.range.first))
        out += NoteSpan.Time(m.value)
        at = m.range.last + 1
    }
    if (at < text.length) out += NoteSpan.Text(text.substring(at))
}

/** The first word of a display name, or null when there is none. */
fun firstName(displayName: String?): String? =
    displayName?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.takeIf { it.isNotEmpty() }
