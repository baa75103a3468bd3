package com.talsatix.shared.sources

import com.talsatix.shared.sync.Origins
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** An answer from an outside source. */
class SourceResponse(val status: Int, val body: ByteArray, val etag: String?) {
    fun text(): String = body.decodeToString()
}

/**
 * Plain GETs to outside sources (RSS feeds, station directories, catalogue files), with this
 * build's User-Agent. Redirects are followed, never from https to http.
 */
class HttpSourceTransport(private val userAgent: String) {
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** The answer to a GET of [url] ([etag] as `If-None-Match`); null when there is none or the address is refused. */
    fun get(url: String, etag: String? = null): SourceResponse? {
        val uri = runCatching { URI(Origins.resolve(url)) }.getOrNull() ?: return null
        if (uri.scheme != "http" && uri.scheme != "https" || uri.host == null || uri.userInfo != null) return null
        val request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).header("User-Agent", userAgent).GET()
        etag?.let { request.header("If-None-Match", it) }
        return try {
            val r = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
            SourceResponse(r.statusCode(), r.body() ?: ByteArray(0), r.headers().firstValue("ETag").orElse(null))
        } catch (e: IOException) {
            null
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        }
    }
}
