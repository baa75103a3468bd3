/*
 * Parses HLS playlist text into either a master list of variants or a media playlist of numbered
 * segments, then picks a variant and resolves addresses against the playlist. parseHls reads the
 * lines once. Tag state carries forward until the next URI line takes it: a pending stream-inf,
 * the current map and a discontinuity flag. The result is Master if any variant was seen,
 * otherwise Media when a target duration or a segment was found.
 */
package com.talsatix.shared.player.hls

import java.net.URI

/** One variant stream of a master playlist. */
data class HlsVariant(val uri: String, val bandwidth: Long?, val codecs: String?)

/** One media segment, numbered by its media [sequence]. */
data class HlsSegment(
    val uri: String,
    val sequence: Long,
    val mapUri: String?,
    val discontinuity: Boolean,
)

/** A media playlist: its segments, whether it has ended and whether any key encrypts it. */
data class HlsMedia(
    val targetDurationMs: Long,
    val segments: List<HlsSegment>,
    val ended: Boolean,
    val encrypted: Boolean,
)

/** What a playlist text is. */
sealed interface HlsParse {
    data class Invalid(val reason: String) : HlsParse

    /** [sessionKey] is true when the master declares a session key. */
    data class Master(val variants: List<HlsVariant>, val sessionKey: Boolean) : HlsParse

    data class Media(val media: HlsMedia) : HlsParse
}

/** Parses a master or media playlist. */
fun parseHls(text: String): HlsParse {
    // A leading BOM is removed and blank lines are dropped, so #EXTM3U must be the first non-blank
    // line.
    val lines = text.removePrefix("\uFEFF").lines().map { it.trim() }.filter { it.isNotEmpty() }
    if (lines.firstOrNull() != "#EXTM3U") return HlsParse.Invalid("no #EXTM3U")
    val variants = ArrayList<HlsVariant>()
    val segments = ArrayList<HlsSegment>()
    var sessionKey = false
    var streamInf: Map<String, String>? = null
    var target = -1L
    var sequence = 0L
    var map: String? = null
    var discontinuity = false
    var ended = false
    var encrypted = false
    for (line in lines.drop(1)) {
        val tag = line.substringBefore(':')
        // A line with no colon gets an empty value.
        val value = line.substringAfter(':', "")
        when {
            // A URI line belongs to a pending #EXT-X-STREAM-INF when there is one; otherwise it is
            // a media segment.
            !line.startsWith("#") -> {
                val inf = streamInf
                if (inf != null) {
                    variants += HlsVariant(line, inf["BANDWIDTH"]?.toLongOrNull(), inf["CODECS"])
                    streamInf = null
                } else {
                    // Numbers follow the media sequence plus the segments already seen: with
                    // MEDIA-SEQUENCE 100, the third segment gets 102.
                    segments += HlsSegment(line, sequence + segments.size, map, discontinuity)
                    // The discontinuity flag marks only the next segment, while the map carries on
                    // to every later one.
                    discontinuity = false
                }
            }
            tag == "#EXT-X-STREAM-INF" -> streamInf = attributes(value)
            tag == "#EXT-X-SESSION-KEY" -> sessionKey = true
            // Seconds become milliseconds, so "6.5" gives 6500; a value that does not read makes
            // the whole playlist Invalid.
            tag == "#EXT-X-TARGETDURATION" -> target = (value.toDoubleOrNull() ?: return HlsParse.Invalid("target duration")).times(1000).toLong()
            tag == "#EXT-X-MEDIA-SEQUENCE" -> sequence = value.toLongOrNull() ?: return HlsParse.Invalid("media sequence")
            tag == "#EXT-X-DISCONTINUITY" -> discontinuity = true
            tag == "#EXT-X-MAP" -> map = attributes(value)["URI"]
            // A key without a METHOD attribute also counts as encrypting.
            tag == "#EXT-X-KEY" -> if (attributes(value)["METHOD"] != "NONE") encrypted = true
            tag == "#EXT-X-ENDLIST" -> ended = true
        }
    }
    return when {
        variants.isNotEmpty() -> HlsParse.Master(variants, sessionKey)
        // A media playlist without a usable target duration falls back to 6000 ms.
        target > 0 || segments.isNotEmpty() ->
            HlsParse.Media(HlsMedia(target.takeIf { it > 0 } ?: 6_000L, segments, ended, encrypted))
        else -> HlsParse.Invalid("no variants or segments")
    }
}

/** `KEY=value,KEY="quoted, value"` into a map, quotes removed. */
private fun attributes(s: String): Map<String, String> {
    val out = HashMap<String, String>()
    var i = 0
    while (i < s.length) {
        val eq = s.indexOf('=', i).takeIf { it >= 0 } ?: break
        val key = s.substring(i, eq).trim()
        var j = eq + 1
        val value: String
        // A quoted value runs to the next quote, so commas inside it stay; an unclosed quote takes
        // the rest of the text.
        if (j < s.length && s[j] == '"') {
            val close = s.indexOf('"', j + 1).takeIf { it >= 0 } ?: s.length
            value = s.substring(j + 1, close)
            j = close + 1
        } else {
            val comma = s.indexOf(',', j).takeIf { it >= 0 } ?: s.length
            value = s.substring(j, comma).trim()
            j = comma
        }
        out[key] = value
        i = s.indexOf(',', j).takeIf { it >= 0 }?.plus(1) ?: s.length
    }
    return out
}

private val VIDEO_CODECS = listOf("avc1", "avc3", "hvc1", "hev1", "vp08", "vp09", "av01")

/** The variant to play: audio-only ones first, then the highest bandwidth. */
fun chooseVariant(variants: List<HlsVariant>): HlsVariant? {
    // A variant counts as audio-only when its codecs are unknown or name none of the video codecs;
    // if no variant qualifies, all of them compete, and a missing bandwidth counts as 0.
    val audio = variants.filter { v -> v.codecs == null || VIDEO_CODECS.none { v.codecs.contains(it) } }
    return audio.ifEmpty { variants }.maxByOrNull { it.bandwidth ?: 0L }
}

/** [ref] resolved against the playlist address [base]; null unless the result is http(s). */
fun resolveHlsUri(base: String, ref: String): String? {
    // A malformed base or reference gives null, and so does any resolved result whose scheme is
    // not http or https.
    val resolved = runCatching { URI(base).resolve(URI(ref.trim())).toString() }.getOrNull() ?: return null
    return resolved.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
}
