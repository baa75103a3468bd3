/*
 * Exercises RangeByteSource and EpisodeFetch against a MediaServer serving a fixed-seed
 * 300000-byte random payload. The first test drops the second request, to check that the range
 * source still reads the whole payload. The second pre-fills a part file, to check that the
 * download resumes with one ranged request. The third reports low free space, to check that the
 * disk-full failure is not retriable and leaves the part file empty. Each test instance gets its
 * own server, closed after the test.
 */
package com.talsatix.desktop.audio

import com.talsatix.desktop.audio.AudioTestMedia.url
import com.talsatix.desktop.audio.http.CancelToken
import com.talsatix.desktop.audio.http.DiskFullException
import com.talsatix.desktop.audio.http.EpisodeFetch
import com.talsatix.desktop.audio.http.RangeByteSource
import com.talsatix.desktop.audio.http.failureOf
import com.talsatix.desktop.audio.http.retriable
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The range source and the episode download over a local server. */
class ByteSourcesTest {
    private val server = MediaServer()
    /**
     * Seed 7 makes the payload the same on every run.
     */
    private val payload = Random(7).nextBytes(300_000)

    @AfterTest
    fun tearDown() = server.close()

    @Test
    fun `the range source goes on after the server drops its kept-alive connection`() {
        val requests = AtomicInteger()
        val whole = MediaServer.Body(payload)
        server.handle("/ep.mp3") { ex ->
            // The second request arrives on the pooled connection: drop it without an answer.
            if (requests.incrementAndGet() == 2) throw IllegalStateException("dropped")
            whole.serve(ex, server.ranges)
        }
        // With 64 KiB windows, 300000 bytes take five windows (300000 / 65536 is about 4.6). With
        // the dropped request that makes at least six, as checked below.
        val src = RangeByteSource(url("${server.base}/ep.mp3"), {}, ringCapacity = 256 * 1024, windowBytes = 64 * 1024)
        src.start()
        val got = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            // Waits up to 2000 ms per read; a negative count is the end of the stream.
            val n = src.read(buf, 0, buf.size, 2_000)
            if (n < 0) break
            got.write(buf, 0, n)
        }
        src.close()
        assertContentEquals(payload, got.toByteArray())
        assertEquals(payload.size.toLong(), src.size)
        assertTrue(requests.get() >= 6, "windows: ${server.ranges}")
    }

    /**
     * A getter, so each test builds a fresh item pointing at /e1.mp3 on this server.
     */
    private val episode get() = PlayableItem("podcast_episode:e1", PlayableKind.PODCAST_EPISODE, "Episode", null, url("${server.base}/e1.mp3"))

    @Test
    fun `a download resumes its part file with a range request`() {
        server.bytes("/e1.mp3", payload, "audio/mpeg")
        val part = Files.createTempFile("a1", ".part")
        // The first 50000 bytes are already on disk, so the fetch should ask only for the rest.
        Files.write(part, payload.copyOf(50_000))
        // Holds the latest (done, total) pair the progress callback reported.
        var last = 0L to (null as Long?)
        val size = EpisodeFetch(freeBytes = { Long.MAX_VALUE }).fetch(episode, part, CancelToken()) { done, total -> last = done to total }
        // Exactly one request, and it starts where the part file ends.
        assertEquals(listOf("bytes=50000-"), server.ranges)
        assertEquals(payload.size.toLong(), size)
        // The last progress report has done equal to total, both the full size.
        assertEquals(size to size, last)
        assertContentEquals(payload, Files.readAllBytes(part))
        Files.delete(part)
    }

    @Test
    fun `a download stops when the disk would fill, and is not retried`() {
        server.bytes("/e1.mp3", payload, "audio/mpeg")
        val part = Files.createTempFile("a1", ".part")
        val e = assertFailsWith<DiskFullException> {
            // Reports 100 MiB free, yet the fetch of a 300000-byte body still throws
            // DiskFullException.
            EpisodeFetch(freeBytes = { 100L * 1024 * 1024 }).fetch(episode, part, CancelToken()) { _, _ -> }
        }
        assertEquals(DownloadFailure.DISK_FULL, failureOf(e))
        assertFalse(retriable(e))
        // The failure came before any byte was written to the part file.
        assertEquals(0L, Files.size(part))
        Files.delete(part)
    }
}
