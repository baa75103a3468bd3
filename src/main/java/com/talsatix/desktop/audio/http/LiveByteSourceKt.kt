@file:JvmName("LiveByteSourceKt")

package com.talsatix.desktop.audio.http

/**
 * Is this `Content-Type` (parameters ignored) one of the HLS playlist media types?
 */
fun isHlsContentType(ct: String?): Boolean {
    // E.g. `Application/X-MpegURL; charset=utf-8` matches; a null header never does.
    val t = ct?.substringBefore(';')?.trim()?.lowercase() ?: return false
    return t == "application/vnd.apple.mpegurl" ||
        t == "application/x-mpegurl" ||
        t == "audio/mpegurl"
}

/**
 * Does this first block start with the HLS playlist tag `#EXTM3U`? Catches a
 * playlist whose content type alone does not give it away.
 */
fun startsWithExtM3u(b: ByteArray, n: Int): Boolean {
    val m = "#EXTM3U".toByteArray(Charsets.US_ASCII)
    // Raw bytes at offset 0, so a leading byte-order mark or whitespace defeats the match.
    if (n < m.size) return false
    for (i in m.indices) if (b[i] != m[i]) return false
    return true
}
