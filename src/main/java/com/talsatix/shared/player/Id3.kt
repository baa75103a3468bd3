package com.talsatix.shared.player

/** The artist and title an ID3v2 tag carries (TPE1 and TIT2). */
data class Id3(val artist: String?, val title: String?)

/** Length of the whole ID3v2 tag that [head] starts with, header and footer included; 0 when none. */
fun id3TagLength(head: ByteArray): Int {
    if (head.size < 10 || head[0] != 'I'.code.toByte() || head[1] != 'D'.code.toByte() || head[2] != '3'.code.toByte()) return 0
    val size = synchsafe(head, 6) ?: return 0
    val footer = head[5].toInt() and 0x10 != 0
    return 10 + size + if (footer) 10 else 0
}

/** Artist and title of the ID3v2 (2.2 to 2.4) tag in [bytes]; null when it has neither. */
fun parseId3(bytes: ByteArray): Id3? {
    val len = id3TagLength(bytes)
    if (len == 0) return null
    val major = bytes[3].toInt()
    if (major !in 2..4) return null
    val end = minOf(bytes.size, len)
    var p = 10
    // An extended header is skipped: in 2.4 its size counts itself, in 2.3 it does not.
    if (major >= 3 && bytes[5].toInt() and 0x40 != 0 && end >= 14) {
        p += if (major == 4) synchsafe(bytes, 10) ?: return null else 4 + int32(bytes, 10)
    }
    val idLen = if (major == 2) 3 else 4
    val headLen = if (major == 2) 6 else 10
    var artist: String? = null
    var title: String? = null
    while (p + headLen <= end && bytes[p] != 0.toByte()) {
        val id = String(bytes, p, idLen, Charsets.ISO_8859_1)
        val size = when (major) {
            2 -> (bytes[p + 3].toInt() and 0xFF shl 16) or (bytes[p + 4].toInt() and 0xFF shl 8) or (bytes[p + 5].toInt() and 0xFF)
            3 -> int32(bytes, p + 4)
            else -> synchsafe(bytes, p + 4) ?: return null
        }
        val body = p + headLen
        if (size < 0 || size > end - body) break
        when (id) {
            "TPE1", "TP1" -> artist = text(bytes, body, size)
            "TIT2", "TT2" -> title = text(bytes, body, size)
        }
        p = body + size
    }
    return if (artist == null && title == null) null else Id3(artist, title)
}

private fun synchsafe(b: ByteArray, at: Int): Int? {
    var v = 0
    for (i in at until at + 4) {
        val x = b[i].toInt() and 0xFF
        if (x >= 0x80) return null
        v = (v shl 7) or x
    }
    return v
}

private fun int32(b: ByteArray, at: Int): Int =
    (b[at].toInt() and 0xFF shl 24) or (b[at + 1].toInt() and 0xFF shl 16) or
        (b[at + 2].toInt() and 0xFF shl 8) or (b[at + 3].toInt() and 0xFF)

/** A text frame: encoding byte, then the text; only the first of several values is kept. */
private fun text(b: ByteArray, at: Int, size: Int): String? {
    if (size < 1) return null
    val charset = when (b[at].toInt()) {
        0 -> Charsets.ISO_8859_1
        1 -> Charsets.UTF_16
        2 -> Charsets.UTF_16BE
        3 -> Charsets.UTF_8
        else -> return null
    }
    return String(b, at + 1, size - 1, charset).substringBefore('\u0000').trim().takeIf { it.isNotEmpty() }
}
