package com.talsatix.desktop.record

import com.talsatix.shared.player.hls.HlsParse
import com.talsatix.shared.player.hls.parseHls

/**
 * Decides whether a stream may be recorded, from the response `Content-Type` and
 * the playlist text (either may be missing). Returns `null` when the stream is
 * recordable, otherwise the reason for refusing it.
 *
 * Rules:
 *  1. `Content-Type` ends in `dash+xml` → [RecordRefusal.DASH]
 *  2. playlist text is a DASH MPD (`<MPD` / `<?xml … <MPD`, case-insensitive) → [RecordRefusal.DASH]
 *  3. playlist text is an HLS playlist (`#EXTM3U`):
 *     - every `#EXT-X-KEY` / `#EXT-X-SESSION-KEY` line is classified; when several
 *       appear, the refusal with the lowest ordinal wins, independent of line order:
 *       **ENCRYPTED > SAMPLE-AES > session-key > KEYFORMAT**.
 *       `METHOD=NONE` keys are ignored unless they declare a `KEYFORMAT` other than
 *       `identity`, which refuses as [RecordRefusal.KEY_FORMAT].
 *     - with no such line, the playlist is parsed with [parseHls]: a master
 *       playlist with a session key refuses as [RecordRefusal.SESSION_KEY], an
 *       encrypted media playlist as [RecordRefusal.ENCRYPTED]; an `Invalid` parse
 *       does not refuse.
 *  4. anything else (a direct MP3/AAC stream) → recordable.
 *
 * Pure function, no I/O.
 */
fun recordable(contentType: String?, playlistText: String?): RecordRefusal? {
    // (1) declared DASH → hard refusal regardless of the body.
    val ct = contentType?.substringBefore(';')?.trim()?.lowercase()
    // Parameters are dropped before matching, so `application/dash+xml; charset=utf-8` still
    // refuses.
    if (ct != null && ct.endsWith("dash+xml")) return RecordRefusal.DASH

    // With no body there is nothing to sniff, so only the content type above can refuse.
    if (playlistText == null) return null
    // Strip a leading BOM so a BOM-prefixed playlist cannot dodge the gate.
    val text = playlistText.removePrefix("\uFEFF")
    // The trimmed copy is only for the opener checks; the key scan below trims each line of `text`
    // on its own.
    val trimmed = text.trimStart()

    // (2) body sniff — DASH MPD opener.
    if (trimmed.startsWith("<MPD", ignoreCase = true) ||
        (trimmed.startsWith("<?xml") && trimmed.contains("<MPD", ignoreCase = true))
    ) return RecordRefusal.DASH

    // (3) HLS — when several key lines are present, the refusal with the lowest
    // ordinal wins regardless of where it sits in the playlist.
    if (trimmed.startsWith("#EXTM3U")) {
        // Lower ordinal means a stronger refusal, so the enum's declaration order sets precedence:
        // ENCRYPTED(0) beats SAMPLE_AES(1), SESSION_KEY(2) and KEY_FORMAT(3).
        var worst: RecordRefusal? = null
        // Keeps whichever of the two non-null refusals has the lower ordinal.
        infix fun RecordRefusal?.worseThan(other: RecordRefusal?): RecordRefusal? =
            if (this != null && (other == null || ordinal < other.ordinal)) this else other

        // Every line is scanned with no early exit, so a `SAMPLE-AES` key followed by an `AES-128`
        // key still ends as ENCRYPTED.
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            val class_ = when {
                // A session key refuses whatever its attributes say, even `METHOD=NONE`.
                line.startsWith("#EXT-X-SESSION-KEY") -> RecordRefusal.SESSION_KEY
                // The `:` or space must follow directly, so longer tag names sharing the prefix
                // don't match. The space form has no colon, so it gets empty attributes and
                // refuses as ENCRYPTED.
                line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-KEY ") ->
                    keyRefusal(line.substringAfter(':', ""))
                else -> null
            }
            // A null class leaves `worst` unchanged.
            worst = worst worseThan class_
        }
        // No key line refused: let the shared parser decide.
        if (worst == null) {
            // This runs even when key lines were present but all were `METHOD=NONE` with identity
            // or no KEYFORMAT.
            when (val parsed = parseHls(text)) {
                is HlsParse.Master -> if (parsed.sessionKey) worst = RecordRefusal.SESSION_KEY
                is HlsParse.Media -> if (parsed.media.encrypted) worst = RecordRefusal.ENCRYPTED
                is HlsParse.Invalid -> Unit
            }
        }
        // Null here means recordable.
        return worst
    }

    // (4) direct media.
    return null
}

/** Classify one `#EXT-X-KEY` attribute-list by refusal class: a `SAMPLE-AES*`
 * method refuses as [RecordRefusal.SAMPLE_AES]; `METHOD=NONE` is safe unless it
 * declares a `KEYFORMAT` other than `identity` ([RecordRefusal.KEY_FORMAT]); any
 * other or missing method refuses as [RecordRefusal.ENCRYPTED].
 */
private fun keyRefusal(attrs: String): RecordRefusal? {
    val method = attr(attrs, "METHOD")
    val keyformat = attr(attrs, "KEYFORMAT")
    // Branch order matters. The SAMPLE-AES test is a prefix match, so `SAMPLE-AES-CTR` lands there
    // too. A missing or empty METHOD falls through to ENCRYPTED.
    return when {
        // SAMPLE-AES.
        method != null && method.uppercase().startsWith("SAMPLE-AES") -> RecordRefusal.SAMPLE_AES
        // `NONE` is case-insensitive; it is only refused for a non-identity KEYFORMAT.
        method != null && method.equals("NONE", ignoreCase = true) ->
            if (keyformat != null && !keyformat.equals("identity", ignoreCase = true)) RecordRefusal.KEY_FORMAT else null
        // anything else encrypted (AES-128, SAMPLE-AES-CTR, aes-*, …).
        else -> RecordRefusal.ENCRYPTED
    }
}

/** Extract `NAME` from an HLS attribute-list, handling quoted values that may
 * contain commas (e.g. a quoted `KEYFORMATS`). Case-insensitive. */
private fun attr(attrs: String, name: String): String? {
    // The match must start the string or follow a comma, and `=` must follow the name. This keeps
    // `KEYFORMAT` from matching `KEYFORMATVERSIONS`. The first match wins.
    val m = Regex("(?:^|,)\\s*$name\\s*=\\s*(\"([^\"]*)\"|[^,]*)", RegexOption.IGNORE_CASE)
        .find(attrs) ?: return null
    // Group 2 is null only for an unquoted value. A quoted `"a,b"` yields `a,b`, and a quoted `""`
    // yields an empty string.
    val value = m.groups[2]?.value ?: m.groups[1]!!.value
    // An empty KEYFORMAT is not `identity`, so `METHOD=NONE,KEYFORMAT=""` refuses as KEY_FORMAT.
    return value.trim()
}

/**
 * URL-level signal for DASH manifests: the path (without query and fragment)
 * ends in `.mpd`. Heuristic only — the body check in [recordable] is authoritative.
 */
fun isDashPath(path: String): Boolean =
    path.substringBefore('?').substringBefore('#').lowercase().endsWith(".mpd")
