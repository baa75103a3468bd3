package com.talsatix.shared.player

/** The `StreamTitle` value of an ICY metadata block, or null when it has none. */
fun parseStreamTitle(meta: String): String? {
    val key = "StreamTitle='"
    val start = meta.indexOf(key)
    if (start < 0) return null
    val from = start + key.length
    // A title may hold apostrophes, so the value ends at the `';` that closes it.
    val end = meta.indexOf("';", from).takeIf { it >= 0 } ?: meta.lastIndexOf('\'').takeIf { it >= from } ?: meta.length
    return meta.substring(from, end).trim().takeIf { it.isNotEmpty() }
}

/** "Artist - Title", or the one of them that is there; null when both are blank. */
fun joinStreamTitle(artist: String?, title: String?): String? {
    val a = artist?.trim()?.takeIf { it.isNotEmpty() }
    val t = title?.trim()?.takeIf { it.isNotEmpty() }
    return if (a != null && t != null) "$a - $t" else a ?: t
}
