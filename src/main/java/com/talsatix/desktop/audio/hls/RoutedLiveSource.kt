package com.talsatix.desktop.audio.hls

import com.talsatix.desktop.audio.http.ByteSource
import com.talsatix.desktop.audio.http.LiveByteSource
import com.talsatix.desktop.audio.http.StreamClosedException
import com.talsatix.desktop.audio.http.Timeouts
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.StreamErrorFacts

/**
 * A live source that starts on a [LiveByteSource] and hops to an [HlsByteSource]
 * once the progressive source reports that the stream is HLS ([switchToHls]).
 * It does not seek and has no known size.
 */
class RoutedLiveSource(
    url: SafeMediaUrl,
    onIcyTitle: (String) -> Unit,
    private val onHlsTitle: (artist: String?, title: String?, raw: String?) -> Unit,
    private val onFailure: (StreamErrorFacts) -> Unit,
    private val timeouts: Timeouts = Timeouts(),
    private val threadName: String = "oc-audio-net",
    private val responseCheck: ((native: String?) -> Unit)? = null,
    private val playlistCheck: ((playlist: String) -> Unit)? = null,
) : ByteSource {
    /**
     * Starts on the progressive source, which calls switchToHls when it detects HLS. The field is
     * volatile because read() picks up the current delegate without taking the lock.
     */
    @Volatile private var delegate: ByteSource =
        LiveByteSource(url, onIcyTitle, onFailure, timeouts = timeouts, onHls = ::switchToHls, threadName = threadName, responseCheck = responseCheck)

    @Volatile private var closed = false

    /** Whether the source has hopped to the HLS source. */
    @Volatile
    var routedToHls: Boolean = false
        private set

    /**
     * Holds the same lock as close(). Either close() has already run and no HLS source is created,
     * or close() runs afterwards and closes the new delegate.
     */
    private fun switchToHls(finalUrl: SafeMediaUrl) = synchronized(this) {
        if (closed) return@synchronized
        val old = delegate
        val hls = HlsByteSource(finalUrl, onHlsTitle, onFailure, timeouts = timeouts, threadName = threadName, playlistCheck = playlistCheck)
        // The new delegate is published before the old one is closed. A read blocked on the old
        // source then throws StreamClosedException while `delegate !== d`, so it returns 0 instead
        // of failing.
        delegate = hls
        routedToHls = true
        hls.start()
        old.close()
    }

    override fun start() = delegate.start()

    /**
     * The delegate is read into a local so the catch compares against the source this read
     * actually used.
     */
    override fun read(b: ByteArray, off: Int, len: Int, waitMs: Long): Int {
        val d = delegate
        return try {
            d.read(b, off, len, waitMs)
        } catch (e: StreamClosedException) {
            // The old source was closed because the delegate was replaced by a switch:
            // report no bytes so the caller reads again from the new delegate. A close of
            // this source, or a failure of the current delegate, is rethrown.
            if (!closed && delegate !== d) 0 else throw e
        }
    }

    /**
     * This source never seeks, so it returns -1 and reports size -1.
     */
    override fun seek(offset: Long): Long = -1L

    override val size: Long get() = -1L

    override val firstByteMs: Long get() = delegate.firstByteMs

    override val declaredEnd: Boolean get() = delegate.declaredEnd

    override fun atBoundary() = delegate.atBoundary()

    override fun passBoundary() = delegate.passBoundary()

    override fun simulateDrop() = delegate.simulateDrop()

    /** Forwards live-edge trimming to the progressive source; returns 0 after the HLS switch. */
    fun keepNewest(bytes: Int) = (delegate as? LiveByteSource)?.keepNewest(bytes) ?: 0

    /** The progressive source's currently buffered byte count; 0 after the HLS switch. */
    fun buffered() = (delegate as? LiveByteSource)?.buffered() ?: 0

    /**
     * Sets closed under the lock so a concurrent switchToHls cannot start an HLS source after this
     * close.
     */
    override fun close() {
        synchronized(this) {
            closed = true
            delegate.close()
        }
    }
}
