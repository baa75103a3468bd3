/*
 * Sends one request to the server and turns the result into a SyncAnswer. exchange looks up the
 * account's token, builds the URL through Origins.resolve and adds optional headers. It then sends
 * the request and waits for the reply. An IOException becomes Unreachable, while any status,
 * including errors, comes back as Http with its body and ETag. A 401 on a signed request reports
 * the token to credentials before returning.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.auth.Credentials
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The HTTP transport to one server [origin] (mapped through [Origins]). A request for an account
 * carries that account's device token as `Authorization: Bearer`; a 401 to a signed request tells
 * [credentials] the token was revoked. No answer at all is [SyncAnswer.Unreachable].
 */
class HttpSyncTransport(
    private val origin: String,
    private val credentials: Credentials,
    private val userAgent: String,
) : SyncTransport {
    /**
     * Redirects are never followed, so a 3xx reply comes back as an Http answer with that status.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(CONNECT_S))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    override fun exchange(request: SyncRequest): SyncAnswer {
        val token = request.account?.let { credentials.tokenFor(it) }
        val body = request.body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()
        val builder = HttpRequest.newBuilder(URI.create(Origins.resolve(origin.trimEnd('/') + request.path)))
            .timeout(Duration.ofSeconds(REQUEST_S))
            .header("User-Agent", userAgent)
            .header("Accept", "application/json")
            .method(request.method, body)
        if (request.body != null) builder.header("Content-Type", "application/json")
        request.etag?.let { builder.header("If-None-Match", it) }
        token?.let { builder.header("Authorization", "Bearer " + it.reveal()) }
        val response = try {
            client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            return SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
        }
        if (response.statusCode() == 401 && token != null) credentials.revoked(request.account!!, token)
        return SyncAnswer.Http(response.statusCode(), response.body().orEmpty(), response.headers().firstValue("ETag").orElse(null))
    }

    private companion object {
        const val CONNECT_S = 10L
        const val REQUEST_S = 30L
    }
}
