/*
 * Checks ICY demuxing, the live HLS cursor and playlist classification against small streams and
 * playlists built by hand.
 */
package com.talsatix.shared.player

import com.talsatix.shared.player.hls.HlsCursor
import com.talsatix.shared.player.hls.HlsParse
import com.talsatix.shared.player.hls.parseHls
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The stream rules live radio rests on: ICY framing, the live HLS window, encrypted playlists. */
class StreamMetadataTest {
    @Test
    fun `icy metadata is cut out of the audio wherever the reads split it`() {
        val meta = "StreamTitle='It''s Late';".toByteArray().let { it.copyOf(32) }
        // With an interval of 10 the layout is ten audio bytes, a length byte of 2 announcing 2 ×
        // 16 = 32 metadata bytes, ten audio bytes, a length byte of 0 with no metadata, then four
        // audio bytes, 24 audio bytes in all.
        val stream = ByteArray(10) { 1 } + byteArrayOf(2) + meta + ByteArray(10) { 1 } + byteArrayOf(0) + ByteArray(4) { 1 }
        val titles = ArrayList<String?>()
        val audio = ByteArrayOutputStream()
        val demux = IcyDemuxer(10) { titles += parseStreamTitle(it) }
        // Feeding one byte per call makes every length byte and metadata block straddle reads.
        for (i in stream.indices) demux.feed(stream, i, 1) { b, o, l -> audio.write(b, o, l) }
        // The doubled quote comes back as written.
        assertEquals(listOf<String?>("It''s Late"), titles)
        assertEquals(24, audio.size())
        assertTrue(audio.toByteArray().all { it == 1.toByte() })
    }

    private fun media(first: Int, count: Int, end: Boolean = false) = (parseHls(
        "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$first\n" +
            (first until first + count).joinToString("") { "#EXTINF:6,\ns$it.ts\n" } + if (end) "#EXT-X-ENDLIST\n" else "",
    ) as HlsParse.Media).media

    @Test
    fun `a live playlist starts near its edge and hands out each segment once`() {
        val cursor = HlsCursor()
        // Sequence 10 with five entries lists s10 to s14, and a fresh cursor starts at the last
        // three.
        assertEquals(listOf("s12.ts", "s13.ts", "s14.ts"), cursor.onPlaylist(media(10, 5), 0).map { it.uri })
        assertEquals(6_000, cursor.reloadAfterMs())
        assertEquals(emptyList(), cursor.onPlaylist(media(10, 5), 0))
        // An unchanged playlist gives nothing and halves the wait from the 6 000 ms target
        // duration.
        assertEquals(3_000, cursor.reloadAfterMs())
        // The window now starts at 12, so only s15 and s16 are new.
        assertEquals(listOf("s15.ts", "s16.ts"), cursor.onPlaylist(media(12, 5, end = true), 0).map { it.uri })
        assertTrue(cursor.ended)
    }

    @Test
    fun `a keyed playlist is marked encrypted and a bare text is invalid`() {
        val keyed = parseHls("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:4,\na.ts\n")
        assertTrue((keyed as HlsParse.Media).media.encrypted)
        assertTrue(parseHls("<html>") is HlsParse.Invalid)
    }
}
