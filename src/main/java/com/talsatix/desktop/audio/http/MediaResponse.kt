package com.talsatix.desktop.audio.http

import com.talsatix.shared.player.SafeMediaUrl
import java.io.Closeable
import java.io.InputStream

/**
 * The opened body stream plus the response facts. [body] is the socket
 * stream — the caller reads and closes it.
 */
class MediaResponse(
    val status: Int,
    val statusLine: String,
    val headers: Map<String, String>,
    val finalUrl: SafeMediaUrl,
    val redirects: Int,
    val body: InputStream,
    /** Promised body length; negative when unknown. */
    val contentLength: Long,
    /** Whole-resource length; negative when unknown. */
    val totalSize: Long,
    /** Time to connect, in ms. */
    val connectMs: Long,
    /** Time until the headers are in, in ms. */
    val headersMs: Long,
) : Closeable {
    /**
     * Closing the response only closes the body stream, which ends the caller's use of it.
     */
    override fun close() {
        body.close()
    }
}
