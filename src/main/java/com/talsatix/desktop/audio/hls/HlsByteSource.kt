/*
 * Plays an HLS stream as one continuous byte stream: a daemon network thread fetches the playlist,
 * follows master playlists to a chosen variant, and pours each media segment into a shared ring
 * that `read` drains. Every URI is resolved against the final URL of the playlist that named it
 * and is checked by `gate` before it is opened. Init segments and discontinuities leave boundary
 * marks in the ring, and a leading ID3 tag on each segment is stripped and reported as a title.
 * `start` must run once before `read` gets data, and `close` or `simulateDrop` ends the thread
 * through the shared cancel token and the `stopped` latch.
 */
package com.talsatix.desktop.audio.hls

import com.talsatix.desktop.audio.ByteRing
import com.talsatix.desktop.audio.http.ByteSource
import com.talsatix.desktop.audio.http.CancelToken
import com.talsatix.desktop.audio.http.ConnectionPool
import com.talsatix.desktop.audio.http.MediaHttp
import com.talsatix.desktop.audio.http.MediaRequest
import com.talsatix.desktop.audio.http.StreamClosedException
import com.talsatix.desktop.audio.http.Timeouts
import com.talsatix.desktop.audio.http.UrlRejectedException
import com.talsatix.desktop.platform.OcLog
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.StreamErrorFacts
import com.talsatix.shared.player.hls.HlsCursor
import com.talsatix.shared.player.hls.HlsParse
import com.talsatix.shared.player.hls.HlsSegment
import com.talsatix.shared.player.hls.chooseVariant
import com.talsatix.shared.player.hls.parseHls
import com.talsatix.shared.player.hls.resolveHlsUri
import com.talsatix.shared.player.id3TagLength
import com.talsatix.shared.player.joinStreamTitle
import com.talsatix.shared.player.parseId3
import com.talsatix.shared.player.parseSafeMediaUrl

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.io.use

/**
 * HLS byte source: fetches the playlist (following at most three master
 * levels), appends every segment into one ring that the decoder reads as a
 * continuous stream, and reports ID3 titles through [onTitle].
 *
 *  - [HlsRejectedException] — this URL cannot be played.
 *  - Any other failure is reported through [onFailure] and finishes the ring.
 */
class HlsByteSource(
  private val url: SafeMediaUrl,
  private val onTitle: (artist: String?, title: String?, raw: String?) -> Unit,
  private val onFailure: (StreamErrorFacts) -> Unit,
  ringCapacity: Int = 786_432,
  private val timeouts: Timeouts = Timeouts(),
  private val threadName: String = "oc-audio-net",
  // Optional hook that sees the playlist text before it is parsed.
  private val playlistCheck: ((String) -> Unit)? = null,
) : ByteSource {

  /**
   * Written only by the network thread and read by callers of `read`; `finish` on it marks the end
   * of data.
   */
  private val ring = ByteRing(ringCapacity)
  private val pool = ConnectionPool()
  private val cancel = CancelToken()
  /**
   * Counted down by `close` or `simulateDrop` so a pending reload wait in `run` wakes at once.
   */
  private val stopped = CountDownLatch(1)
  @Volatile private var closed = false
  /**
   * Set before `ring.finish()` so a reader that drains the ring to -1 rethrows this instead of
   * seeing a normal end.
   */
  @Volatile private var failure: IOException? = null
  private var thread: Thread? = null

  override val size = -1L
  override val declaredEnd: Boolean get() = _declaredEnd
  @Volatile private var _declaredEnd = false

  /**
   * Milliseconds from construction (`t0`) to the first byte written into the ring, or -1 until
   * then.
   */
  @Volatile override var firstByteMs: Long = -1L; private set
  @Volatile var segmentsFetched = 0
    private set
  private val t0 = System.nanoTime()

  override fun start() {
    // A daemon thread, so an unclosed source does not keep the JVM alive.
    val t = Thread(::run, threadName)
    t.isDaemon = true
    t.priority = Thread.NORM_PRIORITY
    thread = t
    t.start()
  }

  /** Playlist cursor state. Written only from [thread]. */
  private val cursor = HlsCursor()
  /**
   * Map URI of the previous segment, which may be null; a change means a new init segment.
   */
  private var lastMap: String? = null
  private var anySegment = false
  private var boundaryAt = -1L  // ring.endPos() of the last boundary we marked
  private var lastTitleKey: String? = null
  private var initUri: String? = null
  private var initBytes: ByteArray? = null
  private val buf = ByteArray(16 * 1024)

  /**
   * Loops until the playlist ends, the latch is released or an error escapes; it runs only on the
   * network thread.
   */
  private fun run() {
    try {
      var playlist = url
      var master = 0
      loop@ while (true) {
        val started = System.nanoTime()
        val (text, finalUrl) = fetchPlaylist(playlist)
        playlistCheck?.invoke(text)
        when (val p = parseHls(text)) {
          is HlsParse.Invalid -> throw HlsRejectedException(p.reason)
          is HlsParse.Master -> {
            // Three master levels are allowed: master→master→master→media plays, while a fourth
            // master throws.
            if (++master > 3) throw HlsRejectedException("playlist nesting")
            val v = chooseVariant(p.variants) ?: throw HlsRejectedException("no variant")
            playlist = gate(resolveHlsUri(finalUrl.href, v.uri))
            OcLog.line("net", "hls variant bandwidth=${v.bandwidth ?: 0} codecs=${v.codecs ?: "-"}")
          }
          is HlsParse.Media -> {
            if (p.media.encrypted) throw HlsRejectedException("encrypted")
            // The returned batch is fetched fully, in order, before the next reload is timed.
            val batch = cursor.onPlaylist(p.media, System.currentTimeMillis())
            for (s in batch) fetchSegment(s, finalUrl.href)
            if (cursor.ended) {
              _declaredEnd = true
              ring.finish()
              return
            }
            // Reload interval minus time already spent; for example, a 6000 ms interval after a
            // 2500 ms fetch waits 3500 ms, and if the fetch took longer there is no wait.
            val waitMs = cursor.reloadAfterMs() -
              (System.nanoTime() - started) / 1_000_000
            // `await` returns true only when the latch was released, which ends the thread without
            // a failure.
            if (waitMs > 0 && stopped.await(waitMs, TimeUnit.MILLISECONDS)) break@loop
          }
        }
      }
    } catch (e: Throwable) {
      // Errors raised by cancelled I/O after `close` or `simulateDrop` are expected and are not
      // reported.
      if (closed || cancel.cancelled) return
      // Non-IO throwables are wrapped so that `read` can always rethrow an IOException.
      val io = e as? IOException ?: IOException("net thread failed")
      failure = io
      OcLog.line("net", "hls failed kind=${e.javaClass.simpleName}")
      onFailure(factsOf(e))
      ring.finish()
    }
  }

  private fun factsOf(e: Throwable): StreamErrorFacts = when (e) {
    // Our own rejections.
    is HlsRejectedException, is UrlRejectedException ->
      StreamErrorFacts(false, null, true, false, false, false)
    else -> MediaHttp.factsOf(e)
  }

  private fun gate(href: String?): SafeMediaUrl {
    // A null href and any non-Ok parse result are both rejected.
    val u = href?.let { parseSafeMediaUrl(it) } as? SafeMediaUrlResult.Ok
      ?: throw UrlRejectedException("hls uri")
    return u.url
  }

  private fun fetchPlaylist(u: SafeMediaUrl): Pair<String, SafeMediaUrl> =
    MediaHttp.open(u, MediaRequest(keepAlive = true), cancel, pool, timeouts).use { r ->
      val bytes = r.body.readNBytes(MAX_PLAYLIST + 1)
      if (bytes.size > MAX_PLAYLIST) throw HlsRejectedException("playlist too large")
      // The response's final URL, not the requested one, becomes the base for resolving relative
      // URIs.
      String(bytes, Charsets.UTF_8) to r.finalUrl
    }

  private fun fetchSegment(s: HlsSegment, playlistHref: String) {
    val first = !anySegment
    val newMap = s.mapUri != lastMap
    // A new init segment or a discontinuity marks a boundary in the ring so
    // the decoder can reset before the first new byte.
    val boundary = !first && (s.discontinuity || newMap)
    if (boundary) markBoundary()
    // The init is written again after a discontinuity even when the map URI is unchanged, because
    // the decoder resets there.
    if (s.mapUri != null && (newMap || boundary)) {
      // The init segment is cached in memory per map URI.
      val cached = initBytes
      // An empty cached init is fetched again rather than reused.
      val init = if (cached != null && initUri == s.mapUri && cached.isNotEmpty()) {
        cached
      } else {
        val mu = gate(resolveHlsUri(playlistHref, s.mapUri!!))
        MediaHttp.open(mu, MediaRequest(keepAlive = true), cancel, pool, timeouts).use { r ->
          val got = r.body.readNBytes(MAX_INIT + 1)
          if (got.size > MAX_INIT) throw HlsRejectedException("init segment too large")
          if (got.size >= 7 &&
            String(got, 0, 7, Charsets.ISO_8859_1) == "#EXTM3U")
            throw HlsRejectedException("playlist where an init segment should be")
          initUri = s.mapUri
          initBytes = got
          got
        }
      }
      // Goes in after the boundary mark and before the segment's own bytes.
      write(init, init.size)
    }
    lastMap = s.mapUri
    val u = gate(resolveHlsUri(playlistHref, s.uri))
    MediaHttp.open(u, MediaRequest(keepAlive = true), cancel, pool, timeouts).use { r ->
      pump(r.body, packed = true)
    }
    // Set only after the whole segment is pumped; a failed segment throws before this.
    anySegment = true
    segmentsFetched++
  }

  /** One decoder reset for however many boundaries landed at this position. */
  private fun markBoundary() {
    val at = ring.endPos()
    // Discontinuity plus a new map, or nothing written since the last mark, must not yield two
    // resets.
    if (at == boundaryAt) return
    ring.markBoundary()
    boundaryAt = at
  }

  /** Stream a body into the ring, stripping the leading ID3 tag a packed
   *  segment carries and reporting its title. */
  private fun pump(body: InputStream, packed: Boolean) {
    // Ten bytes cover an ID3v2 header, which is enough for `id3TagLength` and the playlist sniff.
    var head = body.readNBytes(10)
    // A playlist body where a segment should be is refused instead of decoded.
    if (head.size >= 7 &&
      String(head, 0, 7, Charsets.ISO_8859_1) == "#EXTM3U")
      throw HlsRejectedException("playlist where a segment should be")
    var rest = head
    if (packed) {
      val tagLen = id3TagLength(head)
      if (tagLen > 0) {
        if (tagLen > MAX_ID3) throw HlsRejectedException("id3 tag too large")
        // Completes the tag from the header already read; a short read means the body ended
        // mid-tag.
        val tag = head + body.readNBytes(tagLen - head.size)
        if (tag.size < tagLen) throw EOFException("id3 tag cut short")
        parseId3(tag)?.let { meta ->
          val raw = joinStreamTitle(meta.artist, meta.title)
          val key = "${meta.artist}|${meta.title}"
          // Segments repeating the same tag report it once; a tag with neither field is ignored.
          if (key != lastTitleKey && (meta.artist != null || meta.title != null)) {
            lastTitleKey = key
            onTitle(meta.artist, meta.title, raw)
          }
        }
        // The tag is dropped, so the decoder never sees ID3 bytes.
        rest = ByteArray(0)
      }
    }
    if (rest.isNotEmpty()) write(rest, rest.size)
    while (true) {
      val n = body.read(buf, 0, buf.size)
      if (n < 0) break
      write(buf, n)
    }
  }

  private fun write(b: ByteArray, n: Int) {
    // A false return means the ring was closed or the token cancelled while waiting for space.
    if (!ring.write(b, 0, n, cancel)) throw StreamClosedException()
    if (firstByteMs < 0) firstByteMs = (System.nanoTime() - t0) / 1_000_000
  }

  override fun read(b: ByteArray, off: Int, len: Int, waitMs: Long): Int {
    if (closed) throw StreamClosedException()
    val n = ring.read(b, off, len, waitMs)
    // -1 becomes an exception only when closed or failed; otherwise it passes through as the end
    // of the stream.
    if (n == -1) {
      if (closed) throw StreamClosedException()
      failure?.let { throw it }
    }
    return n
  }

  override fun seek(offset: Long): Long = -1 // not seekable

  override fun atBoundary(): Boolean = ring.atBoundary()
  override fun passBoundary() { ring.passBoundary() }

  /** Fails the stream as if the connection dropped. */
  override fun simulateDrop() {
    // Order matters: the failure is set first, then cancelling lets the network thread's catch
    // stay silent, and `finish` comes last so a reader sees the failure.
    if (closed || cancel.cancelled) return
    failure = IOException("simulated drop")
    cancel.cancel()
    stopped.countDown()
    onFailure(StreamErrorFacts(false, null, false, false, false, true))
    ring.finish()
  }

  fun awaitStopped(ms: Long): Boolean {
    // A source that was never started counts as stopped.
    val t = thread ?: return true
    t.join(ms)
    return !t.isAlive
  }

  override fun close() {
    // Set first so that errors the network thread hits while shutting down are treated as closure,
    // not failure.
    closed = true
    cancel.cancel()
    stopped.countDown()
    ring.close()
    pool.close()
  }

  companion object {
    /**
     * Byte caps on playlist text, one ID3 tag and one init segment; each check reads one byte past
     * its cap.
     */
    const val MAX_PLAYLIST = 512 * 1024
    const val MAX_ID3 = 256 * 1024
    const val MAX_INIT = 1024 * 1024
  }
}
