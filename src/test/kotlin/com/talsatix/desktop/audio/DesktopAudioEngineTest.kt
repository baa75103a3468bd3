/*
 * Tests drive DesktopAudioEngine against a local MediaServer, opening a plain http file, an icy
 * live stream and an HLS master playlist, and check the EngineEvent sequence its listener emits.
 * Each test builds one engine through engine(), whose listener feeds a blocking queue. next()
 * drains that queue into seen and returns the first event of the wanted type, so a test can look
 * for events in any order. tearDown stops the engine, releases the live handler's latch and then
 * closes the server; it relies on every test having called engine(), since engine is lateinit.
 */
package com.talsatix.desktop.audio

import com.talsatix.desktop.audio.AudioTestMedia.id3
import com.talsatix.desktop.audio.AudioTestMedia.url
import com.talsatix.desktop.audio.AudioTestMedia.wav
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.shared.player.EngineEvent
import com.talsatix.shared.player.TitleSource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

/** The engine plays through NullOutputs from a local server, as the player drives it. */
class DesktopAudioEngineTest {
    private val server = MediaServer()
    private val events = LinkedBlockingQueue<EngineEvent>()
    /**
     * The icy handler waits on this so its response stays open until tearDown counts it down, or
     * at most 20 seconds.
     */
    private val liveEnd = CountDownLatch(1)
    private lateinit var engine: DesktopAudioEngine

    @BeforeTest
    fun setUp() = AudioTestMedia.natives()

    @AfterTest
    fun tearDown() {
        engine.stop()
        liveEnd.countDown()
        server.close()
    }

    /**
     * The flag goes straight to NullOutputs; the seek and live tests pass true, the run-to-end
     * tests false. Assigning the lateinit field lets tearDown stop whichever engine the test
     * built.
     */
    private fun engine(realtime: Boolean) = DesktopAudioEngine(NullOutputs(realtime), log = {}).also {
        it.listener = { e -> events.add(e) }
        engine = it
    }

    /**
     * Holds every event polled so far and is never cleared, so calling next<T>() twice returns the
     * same first T, and one Failed fails every later call.
     */
    private val seen = ArrayList<EngineEvent>()

    /** The first event of type [T] so far, waiting for it; fails on a Failed event or after [seconds]. */
    private inline fun <reified T : EngineEvent> next(seconds: Long = 15): T {
        // An absolute deadline makes all polls share one budget; once it has passed, poll gets a
        // negative wait, returns null at once and the test fails.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            // Failed is checked before the wanted type, so a Failed event fails the test even when
            // a matching event was also seen.
            seen.firstOrNull { it is EngineEvent.Failed }?.let { fail("failed: $it") }
            seen.firstOrNull { it is T }?.let { return it as T }
            seen += events.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS) ?: fail("no ${T::class.simpleName}")
        }
    }

    @Test
    fun `an http episode opens, plays and ends`() {
        server.bytes("/ep.wav", wav(2.0))
        // The session number 1 passed here is what Playing must report back.
        engine(false).open(1, url("${server.base}/ep.wav"), live = false, startMs = 0, handover = false)
        val opened = next<EngineEvent.Opened>()
        assertTrue(opened.seekable)
        // wav(2.0) gives 2000 ms of audio; 50 ms of slack is allowed.
        assertEquals(2000.0, opened.durationMs!!.toDouble(), 50.0)
        assertEquals(1, next<EngineEvent.Playing>().session)
        // A plain file ends without a declared end, unlike the HLS playlist below, which carries
        // ENDLIST.
        assertEquals(false, next<EngineEvent.Ended>().declaredEnd)
        // Every request the server recorded must carry a byte range.
        assertTrue(server.ranges.all { it.startsWith("bytes=") }, "range windows: ${server.ranges}")
    }

    @Test
    fun `a seek lands near the target`() {
        server.bytes("/long.wav", wav(4.0))
        engine(true).open(3, url("${server.base}/long.wav"), live = false, startMs = 0, handover = false)
        next<EngineEvent.Playing>()
        // Seeked must report the exact target; 300 ms later the position may have moved on by at
        // most 800 ms.
        engine.seek(3, 3_000)
        assertEquals(3_000, next<EngineEvent.Seeked>().positionMs)
        Thread.sleep(300)
        assertTrue(engine.positionMs() in 3_000..3_800, "position ${engine.positionMs()}")
        next<EngineEvent.Ended>()
    }

    @Test
    fun `an icy stream's StreamTitle arrives as a title`() {
        // After each full block of this many audio bytes, the handler writes one length byte and
        // then the metadata.
        val metaint = 8_000
        server.handle("/live") { ex ->
            ex.responseHeaders.add("Content-Type", "audio/wav")
            ex.responseHeaders.add("icy-metaint", "$metaint")
            ex.sendResponseHeaders(200, 0)
            val audio = wav(3.0)
            // The metadata is zero-padded to a multiple of 16 and the length byte counts 16-byte
            // units: a 41-byte text pads to 48 and is announced as 3.
            val meta = "StreamTitle='Night Owls - Don''t Sleep';".toByteArray().let { it.copyOf((it.size + 15) / 16 * 16) }
            var at = 0
            while (at < audio.size) {
                // The last, short block is sent with no metadata after it, since n is below
                // metaint.
                val n = minOf(metaint, audio.size - at)
                ex.responseBody.write(audio, at, n)
                at += n
                // write(Int) sends a single byte, the length in 16-byte units.
                if (n == metaint) { ex.responseBody.write(meta.size / 16); ex.responseBody.write(meta) }
            }
            // A live stream stays open; its end would be a failure.
            ex.responseBody.flush()
            liveEnd.await(20, TimeUnit.SECONDS)
        }
        engine(true).open(4, url("${server.base}/live"), live = true, startMs = 0, handover = false)
        next<EngineEvent.Playing>()
        val title = next<EngineEvent.Title>()
        // The doubled apostrophe comes through unchanged in raw.
        assertEquals("Night Owls - Don''t Sleep", title.raw)
        assertEquals(TitleSource.ICY, title.source)
    }

    @Test
    fun `an hls master and media playlist play to the declared end`() {
        val audio = wav(1.5)
        val cut = audio.size / 2
        // Only the audio-only variant's playlist is served, so the engine must choose it over the
        // higher-bandwidth video variant to play at all.
        server.bytes("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=700000,CODECS=\"avc1.4d401f,mp4a.40.2\"\nvideo.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=96000,CODECS=\"mp4a.40.2\"\naudio/media.m3u8\n".toByteArray())
        // Two 0.75 s segments make up the 1.5 s tone, numbered from 7; ENDLIST is what makes the
        // end declared.
        server.bytes("/hls/audio/media.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:0.75,\nseg7.aud\n#EXTINF:0.75,\nseg8.aud\n#EXT-X-ENDLIST\n".toByteArray())
        // The tone is split at its middle byte, and the ID3 tag is prepended to the second segment
        // only, so the title arrives part way through playback.
        server.bytes("/hls/audio/seg7.aud", audio.copyOfRange(0, cut))
        server.bytes("/hls/audio/seg8.aud", id3("Quiet Band", "Slow Song") + audio.copyOfRange(cut, audio.size))
        engine(false).open(5, url("${server.base}/hls/master.m3u8"), live = true, startMs = 0, handover = false)
        next<EngineEvent.Playing>()
        val title = next<EngineEvent.Title>()
        // raw is built as artist, a dash, then title.
        assertEquals(listOf("Quiet Band", "Slow Song", "Quiet Band - Slow Song"), listOf(title.artist, title.title, title.raw))
        assertEquals(TitleSource.ID3, title.source)
        assertTrue(next<EngineEvent.Ended>().declaredEnd)
    }
}
