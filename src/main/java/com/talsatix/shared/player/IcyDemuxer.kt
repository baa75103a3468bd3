package com.talsatix.shared.player

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Splits an ICY stream into audio and metadata: after every [metaint] audio bytes comes one
 * length byte (times 16) and that many metadata bytes. Each non-empty metadata text goes to
 * [onMeta].
 */
class IcyDemuxer(private val metaint: Int, private val onMeta: (String) -> Unit) {
    private var audioLeft = metaint
    private var meta: ByteArray? = null
    private var metaPos = 0

    init { require(metaint > 0) }

    /** Feeds [len] stream bytes; the audio pieces among them go to [audio]. */
    fun feed(b: ByteArray, off: Int, len: Int, audio: (ByteArray, Int, Int) -> Unit) {
        var i = off
        val end = off + len
        while (i < end) {
            val m = meta
            when {
                m != null -> {
                    val n = minOf(m.size - metaPos, end - i)
                    System.arraycopy(b, i, m, metaPos, n)
                    metaPos += n
                    i += n
                    if (metaPos == m.size) {
                        meta = null
                        audioLeft = metaint
                        text(m)?.let(onMeta)
                    }
                }
                audioLeft > 0 -> {
                    val n = minOf(audioLeft, end - i)
                    audio(b, i, n)
                    audioLeft -= n
                    i += n
                }
                else -> {
                    val size = (b[i].toInt() and 0xFF) * 16
                    i++
                    if (size == 0) audioLeft = metaint else { meta = ByteArray(size); metaPos = 0 }
                }
            }
        }
    }

    /** UTF-8 when the bytes are valid UTF-8, else Latin-1; padding NULs are cut. */
    private fun text(m: ByteArray): String? {
        val n = m.indexOf(0).let { if (it < 0) m.size else it }
        val s = try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(m, 0, n)).toString()
        } catch (_: CharacterCodingException) {
            String(m, 0, n, Charsets.ISO_8859_1)
        }
        return s.takeIf { it.isNotBlank() }
    }
}
