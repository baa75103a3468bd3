/*
 * Performs Coil's network requests with HttpURLConnection. executeRequest moves the blocking work
 * onto the IO dispatcher. fetch sends the method, the headers and any body, reads the whole
 * response into memory and disconnects. Only after that is Coil's block called with the finished
 * response. Statuses of 400 and above still produce a response, with the error stream as its body.
 */
package com.talsatix.app.artwork

import coil3.network.NetworkClient
import coil3.network.NetworkHeaders
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.NetworkResponseBody
import com.talsatix.shared.sync.Origins
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.buffer
import okio.source
import java.net.HttpURLConnection
import java.net.URI

/** Coil's network client on the JDK's HttpURLConnection (redirects followed, bounded timeouts, URLs through [Origins]). */
class UrlConnectionNetworkClient(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) : NetworkClient {

    override suspend fun <T> executeRequest(
        request: NetworkRequest,
        block: suspend (response: NetworkResponse) -> T,
    ): T {
        val response = withContext(Dispatchers.IO) { fetch(request) }
        return block(response)
    }

    private suspend fun fetch(request: NetworkRequest): NetworkResponse {
        // Origins.resolve gives the URL that is actually opened. If its result is not a valid URI,
        // this line throws.
        val connection = URI(Origins.resolve(request.url)).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = true
            // Each value is added rather than set, so a header name with several values sends all
            // of them.
            request.headers.asMap().forEach { (name, values) ->
                values.forEach { connection.addRequestProperty(name, it) }
            }
            // The body is buffered first and written only when one is present. doOutput is set
            // before outputStream is requested.
            request.body?.let { body ->
                val out = Buffer().also { body.writeTo(it) }
                connection.doOutput = true
                connection.outputStream.use { out.writeTo(it) }
            }
            // sentAt is taken after any body has been written, but before responseCode, which
            // blocks until the answer arrives.
            val sentAt = System.currentTimeMillis()
            val code = connection.responseCode
            // errorStream or inputStream may be null; in that case the body stays empty.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            // The body is read whole so the connection can be released before Coil consumes it.
            val body = Buffer()
            stream?.source()?.buffer()?.use { body.writeAll(it) }
            val headers = NetworkHeaders.Builder().apply {
                // The status line is reported under a null name, and this skips it.
                connection.headerFields.forEach { (name, values) -> if (name != null) set(name, values) }
            }.build()
            return NetworkResponse(code, sentAt, System.currentTimeMillis(), headers, NetworkResponseBody(body), null)
        } finally {
            // disconnect runs after a success or any exception. The response body was already
            // copied into the buffer, so it remains readable afterwards.
            connection.disconnect()
        }
    }
}
