package com.talsatix.desktop.audio.http

import com.talsatix.desktop.platform.OcLog
import com.talsatix.shared.player.MediaUrlScheme
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.StreamErrorFacts
import com.talsatix.shared.player.parseSafeMediaUrl
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * HTTP GET for the desktop source over plain sockets: the request line, the redirect
 * policy and the connection pooling live here.
 *
 * - [open] runs the single-hop [once] in a loop and owns the redirect policy. Every hop
 *   is a fresh [SafeMediaUrl], re-validated by the URL parser.
 * - The socket is taken from and returned to a [ConnectionPool], keyed by scheme, host
 *   and port.
 */
object MediaHttp {

    const val TIMEOUT_MS = 8_000

    /** Redirect hops followed before giving up. */
    const val MAX_REDIRECTS = 20

    /**
     * 304 is absent, so it falls through to the non-2xx check and throws HttpStatusException.
     */
    private val REDIRECTS = setOf(301, 302, 303, 307, 308)

    /** App User-Agent; the version comes from `/ocversion.txt`, falling back to a dev version. */
    val userAgent: String by lazy {
        val version = runCatching {
            MediaHttp::class.java.getResourceAsStream("/ocversion.txt")?.use {
                // A missing resource or a read failure falls back to the dev version.
                it.readBytes().toString(Charsets.UTF_8).trim()
            }
        }.getOrNull()
        // Only a short version without spaces or control characters makes it into the header.
        "TalsaTix-desktop/" + (version?.takeIf { v -> v.isNotEmpty() && v.length < 64 && v.none { it <= ' ' } }
            ?: "0.0.0-dev")
    }

    private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

    /** Open a GET for [url], following redirects, with the production timeouts. */
    fun open(url: SafeMediaUrl, req: MediaRequest, cancel: CancelToken): MediaResponse =
        open(url, req, cancel, pool = null, Timeouts())

    /**
     * Follows redirects up to [MAX_REDIRECTS] hops. [pool] is used only when the request
     * asks for keep-alive; [timeouts] bound the connect and each read.
     */
    @Throws(IOException::class)
    internal fun open(
        url: SafeMediaUrl,
        req: MediaRequest,
        cancel: CancelToken,
        pool: ConnectionPool?,
        timeouts: Timeouts,
    ): MediaResponse {
        var current = url
        for (hop in 0..MAX_REDIRECTS) {
            cancel.check()
            val response = try {
                once(current, req, cancel, if (req.keepAlive) pool else null, timeouts, hop)
            } catch (e: IOException) {
                // A cancel usually surfaces as an IOException from the closed socket, so it is
                // reported as cancellation rather than a transport error.
                if (cancel.cancelled) throw CancelledException()
                throw e
            }
            if (response.status in REDIRECTS) {
                val l = response.headers["location"]
                // The redirect body is closed before its Location is followed, so its connection
                // is released and never pooled.
                response.close()
                if (l == null) throw HttpStatusException(response.status)
                // Hops 0 to 19 may redirect. A redirect on hop 20 means 20 redirects have been
                // followed, so it throws.
                if (hop == MAX_REDIRECTS) throw TooManyRedirectsException()
                val next = resolveRedirect(current, l)
                OcLog.line("net",
                    "redirect status=${response.status} hop=${hop + 1} " +
                        "scheme=${current.scheme.name.lowercase(Locale.ROOT)}->${next.scheme.name.lowercase(Locale.ROOT)}")
                current = next
                continue
            }
            if (response.status !in 200..299) {
                response.close()
                throw HttpStatusException(response.status)
            }
            return response
        }
        throw TooManyRedirectsException()
    }

    /** Classify [e] as [StreamErrorFacts]. */
    fun factsOf(e: Throwable): StreamErrorFacts = StreamErrorFacts(
        droppedMidStream = false,
        httpStatus = (e as? HttpStatusException)?.status,
        mediaResolutionFailed = false,
        decoderFailed = false,
        timedOut = e is SocketTimeoutException,
        transportFailed = e is IOException &&
            e !is UrlRejectedException &&
            e !is TooManyRedirectsException &&
            e !is HttpStatusException,
    )

    // ---- redirects --------------------------------------------------------------

    /**
     * Resolve a `Location` value against [from], then re-validate it.
     *
     * Dot-segments of a relative reference are collapsed by [dotted]; the result is
     * re-validated like anything else that came off the network.
     */
    @Throws(IOException::class)
    internal fun resolveRedirect(from: SafeMediaUrl, location: String): SafeMediaUrl {
        val loc = location.trim()
        // A relative path merges with the base's directory. For example, base /a/b/c.mp3 with
        // "../d.mp3" becomes /a/b/../d.mp3, which collapses to /a/d.mp3.
        val raw = when {
            // Any text starting with a scheme and ':' is taken as absolute and used as is.
            SCHEME.containsMatchIn(loc) -> loc
            // A scheme-relative reference inherits the current scheme.
            loc.startsWith("//") -> "${from.scheme.name.lowercase(Locale.ROOT)}:$loc"
            loc.startsWith("/") -> origin(from) + loc
            // A query-only reference keeps the current path and replaces the query.
            loc.startsWith("?") -> origin(from) + splitPath(from).first + loc
            // A fragment-only or empty reference points back at the current URL without its
            // fragment.
            loc.startsWith("#") || loc.isEmpty() -> from.href.substringBefore('#')
            else -> origin(from) + dotted(splitPath(from).first.substringBeforeLast('/', "") + "/" + loc)
        }
        // Every redirect target goes back through the validator.
        return when (val r = parseSafeMediaUrl(raw, 8192)) {
            is SafeMediaUrlResult.Ok -> r.url
            is SafeMediaUrlResult.Rejected -> throw UrlRejectedException(r.reason.name)
        }
    }

    private fun origin(u: SafeMediaUrl): String =
        u.href.substringBefore("://") + "://" + authority(u)

    private fun authority(u: SafeMediaUrl): String {
        val rest = u.href.substringAfter("://")
        val end = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        return if (end < 0) rest else rest.substring(0, end)
    }

    private fun splitPath(u: SafeMediaUrl): Pair<String, String> {
        val rest = u.href.substringAfter("://").substringBefore('#')
        val start = rest.indexOfFirst { it == '/' || it == '?' }
        // A URL with no path requests "/".
        val tail = if (start < 0) "/" else rest.substring(start)
        val q = tail.indexOf('?')
        val path = if (q < 0) tail else tail.substring(0, q)
        return (if (path.startsWith("/")) path else "/$path") to (if (q < 0) "" else tail.substring(q))
    }

    /** Collapse `.` and `..` in the path part of [p]. */
    private fun dotted(p: String): String {
        val cut = p.indexOfFirst { it == '?' || it == '#' }
        val path = if (cut < 0) p else p.substring(0, cut)
        val rest = if (cut < 0) "" else p.substring(cut)
        val out = ArrayList<String>()
        val segs = path.split('/')
        // ".." never removes the leading empty segment, so "/../x" collapses to "/x" rather than
        // climbing past the root.
        for ((i, s) in segs.withIndex()) when (s) {
            "." -> if (i == segs.lastIndex) out.add("")
            ".." -> { if (out.size > 1) out.removeAt(out.lastIndex); if (i == segs.lastIndex) out.add("") }
            else -> out.add(s)
        }
        val joined = out.joinToString("/")
        return (if (joined.startsWith("/")) joined else "/$joined") + rest
    }

    // ---- one hop ----------------------------------------------------------------

    private class Target(
        val https: Boolean,
        val host: String,
        val port: Int,
        val hostHeader: String,
        val requestPath: String,
    ) {
        // Keyed on the RESOLVED endpoint, never the URL text: `http://h` and
        // `http://h:80` are one connection and must share one idle socket.
        val key: String get() = (if (https) "https://" else "http://") + host + ":" + port
    }

    private fun target(u: SafeMediaUrl): Target {
        val https = u.scheme == MediaUrlScheme.HTTPS
        val auth = authority(u)
        // A bracketed IPv6 host keeps its brackets in hostPart. For example, "[::1]:8080" gives
        // host "::1", port 8080 and Host header "[::1]:8080".
        val hostPart = if (auth.startsWith("[")) auth.substring(0, auth.indexOf(']') + 1)
                       else auth.substringBefore(':')
        val portText = auth.substring(hostPart.length).removePrefix(":")
        // With no numeric port, the scheme default applies: 443 for HTTPS, 80 for HTTP.
        val port = portText.toIntOrNull() ?: if (https) 443 else 80
        val (path, query) = splitPath(u)
        return Target(
            https = https,
            host = hostPart.removePrefix("[").removeSuffix("]"),
            port = port,
            // Host carries the port only when the URL spelled out a numeric one.
            hostHeader = if (portText.isNotEmpty() && portText.toIntOrNull() != null) "$hostPart:$port" else hostPart,
            requestPath = path + query,
        )
    }

    @Throws(IOException::class)
    private fun once(
        url: SafeMediaUrl,
        req: MediaRequest,
        cancel: CancelToken,
        pool: ConnectionPool?,
        timeouts: Timeouts,
        redirects: Int,
    ): MediaResponse {
        val t = target(url)
        val t0 = System.nanoTime()

        var conn = pool?.take(t.key)
        var reused = conn != null
        while (true) {
            cancel.check()
            val c = conn ?: connect(t, cancel, timeouts)
            // Sockets from connect are already attached to the token. Only a pooled socket needs
            // attaching here, so cancel can close it.
            if (reused && !cancel.attach(c.socket)) {
                c.closeQuietly()
                throw CancelledException()
            }
            try {
                // t0 is taken before the pool lookup, so on a retry this includes the failed first
                // attempt.
                val connectNs = System.nanoTime() - t0
                // The pooled socket may carry a timeout from earlier use, so it is reset to this
                // request's read timeout.
                c.socket.soTimeout = timeouts.readMs
                c.output.write(requestBytes(t, req))
                c.output.flush()
                return readResponse(c, url, req, cancel, pool, redirects, connectNs, t0)
            } catch (e: IOException) {
                cancel.detach(c.socket)
                c.closeQuietly()
                // A pooled socket can be dead: retry once on a fresh socket,
                // unless the cancel token caused the failure or it was a read timeout.
                if (reused && !cancel.cancelled && e !is SocketTimeoutException) {
                    reused = false
                    conn = null
                    continue
                }
                throw e
            }
        }
    }

    private fun connect(t: Target, cancel: CancelToken, timeouts: Timeouts): Conn {
        val sock = Socket()
        // Attaching before connect lets a cancel close the socket while connect blocks.
        if (!cancel.attach(sock)) {
            sock.close(); throw CancelledException()
        }
        var s: Socket = sock
        try {
            sock.tcpNoDelay = true
            sock.connect(InetSocketAddress(t.host, t.port), timeouts.connectMs)
            sock.soTimeout = timeouts.readMs
            if (t.https) {
                val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(sock, t.host, t.port, true) as SSLSocket
                if (!cancel.attach(ssl)) {
                    ssl.close(); throw CancelledException()
                }
                // Verify the certificate against the host name; send SNI unless the host is an IPv6 literal.
                val p = ssl.sslParameters
                p.endpointIdentificationAlgorithm = "HTTPS"
                // An IPv6 literal is the only host containing ':'. It is excluded because SNI
                // carries names, not IPv6 addresses.
                if (!t.host.contains(':')) p.serverNames = listOf(SNIHostName(t.host))
                ssl.sslParameters = p
                ssl.soTimeout = timeouts.readMs
                ssl.startHandshake()
                s = ssl
            }
            return Conn(
                key = t.key,
                socket = s,
                input = BufferedInputStream(s.getInputStream(), 32 * 1024),
                output = s.getOutputStream(),
            )
        } catch (e: Throwable) {
            try { s.close() } catch (_: IOException) {}
            throw e
        }
    }

    private fun requestBytes(t: Target, req: MediaRequest): ByteArray {
        val sb = StringBuilder()
        // HTTP/1.0 is sent when not keeping alive, so the body is expected to run until close.
        sb.append("GET ").append(t.requestPath).append(if (req.keepAlive) " HTTP/1.1\r\n" else " HTTP/1.0\r\n")
        sb.append("Host: ").append(t.hostHeader).append("\r\n")
        sb.append("User-Agent: ").append(userAgent).append("\r\n")
        sb.append("Accept: */*\r\n")
        // `identity` only on keep-alive requests, whose bodies are framed by length or chunks.
        if (req.keepAlive) sb.append("Accept-Encoding: identity\r\n")
        if (req.icy) sb.append("Icy-MetaData: 1\r\n")
        req.range?.let { sb.append("Range: bytes=").append(it.first).append('-').append(it.last).append("\r\n") }
        req.rangeFrom?.let { sb.append("Range: bytes=").append(it).append("-\r\n") }
        sb.append(if (req.keepAlive) "Connection: keep-alive\r\n" else "Connection: close\r\n")
        sb.append("\r\n")
        // ISO-8859-1 maps each char to one byte.
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    @Throws(IOException::class)
    private fun readResponse(
        c: Conn,
        url: SafeMediaUrl,
        req: MediaRequest,
        cancel: CancelToken,
        pool: ConnectionPool?,
        redirects: Int,
        connectNs: Long,
        t0: Long,
    ): MediaResponse {
        // Splitting on both CRLF and LF tolerates servers that end lines with bare LF. The
        // trailing empty lines have no ':' and are skipped.
        val head = readHead(c.input).toString(Charsets.ISO_8859_1).split("\r\n", "\n")
        val statusLine = head[0]
        // The limit of 3 keeps a reason phrase that contains spaces in one piece.
        val parts = statusLine.split(' ', limit = 3)
        val version = parts[0]
        val status = parts.getOrNull(1)?.toIntOrNull()
        // `ICY 200 OK` is a Shoutcast response to a plain HTTP GET.
        if (status == null || (!version.startsWith("HTTP/1.") && version != "ICY"))
            throw IOException("bad status line")

        val headers = HashMap<String, String>()
        for (line in head.drop(1)) {
            val i = line.indexOf(':')
            // Names are lowercased, so every lookup uses lowercase keys. A repeated header keeps
            // its last value.
            if (i > 0) headers[line.substring(0, i).trim().lowercase(Locale.ROOT)] = line.substring(i + 1).trim()
        }
        val headersNs = System.nanoTime() - t0

        // Chunked framing wins over any Content-Length. A non-numeric Content-Length is treated as
        // absent.
        val chunked = headers["transfer-encoding"]?.lowercase(Locale.ROOT)?.contains("chunked") == true
        // Without Content-Length the body runs until close, except on 204 and 304.
        val length = if (chunked) -1L
            else headers["content-length"]?.toLongOrNull()
                ?: if (status == 204 || status == 304) 0L else -1L

        // Reusable only over HTTP/1.1 with keep-alive asked, no `Connection: close`,
        // and a length or chunked terminator to frame the body by.
        val http11 = version == "HTTP/1.1"
        // A body without a length or chunk framing ends only at close, so its connection can never
        // be reused.
        val reusable = req.keepAlive && http11 && !headers["connection"]?.lowercase(Locale.ROOT)
            .let { it?.contains("close") == true } && (chunked || length >= 0)

        val body = HttpBody(
            c = c,
            mode = when {
                chunked -> Mode.CHUNKED
                length >= 0 -> Mode.FIXED
                else -> Mode.TO_CLOSE
            },
            length = length,
            reusable = reusable,
            pool = pool,
            cancel = cancel,
        )
        val cr = headers["content-range"]
        return MediaResponse(
            status = status,
            statusLine = statusLine,
            headers = headers,
            finalUrl = url,
            redirects = redirects,
            body = body,
            contentLength = length,
            totalSize = when {
                // "bytes 0-1023/5000" gives 5000. A "*" total or a missing '/' gives -1.
                status == 206 && cr != null -> cr.substringAfter('/', "").toLongOrNull() ?: -1
                // For a 200 the total is the Content-Length, or -1 when it is unknown.
                status == 200 -> length
                else -> -1
            },
            connectMs = connectNs / 1_000_000,
            headersMs = headersNs / 1_000_000,
        )
    }

    /** Read the head one byte at a time: it must not swallow the first body bytes. */
    private fun readHead(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        var last4 = 0
        while (out.size() < 32 * 1024) {
            val b = input.read()
            if (b < 0) throw EOFException("connection closed inside the response head")
            out.write(b)
            last4 = (last4 shl 8) or b
            // The shift keeps only the last four bytes read, so the head ends at CR LF CR LF
            // (0x0D0A0D0A) or, for servers that send bare line feeds, at LF LF (low two bytes
            // 0x0A0A).
            if (last4 == 0x0D0A0D0A || (last4 and 0xFFFF) == 0x0A0A) return out.toByteArray()
        }
        throw IOException("response head larger than 32 KiB")
    }

    private enum class Mode { FIXED, CHUNKED, TO_CLOSE }

    /**
     * Body framing state machine.
     * Closing early drains nothing; the connection is closed and not pooled.
     */
    private class HttpBody(
        private val c: Conn,
        private val mode: Mode,
        length: Long,
        private val reusable: Boolean,
        private val pool: ConnectionPool?,
        private val cancel: CancelToken,
    ) : InputStream() {
        /**
         * Chunked mode starts at 0, so the first read parses a chunk size line.
         */
        private var remaining = if (mode == Mode.CHUNKED) 0L else length
        private var needCrlf = false
        private var done = false

        /**
         * A zero-length fixed body is complete at construction, so the connection goes back to the
         * pool before any read, and reads return -1.
         */
        init { if (mode == Mode.FIXED && length == 0L) finish(true) }

        private fun finish(clean: Boolean) {
            // finish runs once. A close after the natural end is a no-op, which leaves an already
            // pooled connection open and in the pool.
            if (done) return
            done = true
            cancel.detach(c.socket)
            // Only a body read cleanly to its end, on a reusable connection with a pool, is
            // pooled. Everything else is closed.
            if (clean && reusable && pool != null) pool.put(c) else c.closeQuietly()
        }

        override fun read(): Int {
            val one = ByteArray(1)
            while (true) {
                val n = read(one, 0, 1)
                if (n < 0) return -1
                if (n > 0) return one[0].toInt() and 0xFF
            }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (done) return -1
            return try {
                when (mode) {
                    Mode.FIXED -> {
                        // The read is capped at the bytes left in the body, so bytes of the next
                        // response on a pooled connection are never consumed here. The cap is at
                        // most len, so toInt cannot overflow.
                        val n = c.input.read(b, off, minOf(len.toLong(), remaining).toInt())
                        if (n < 0) throw EOFException("body ended early")
                        remaining -= n
                        if (remaining == 0L) finish(true)
                        n
                    }
                    Mode.TO_CLOSE -> {
                        val n = c.input.read(b, off, len)
                        if (n < 0) { finish(false); -1 } else n
                    }
                    Mode.CHUNKED -> {
                        if (remaining == 0L) {
                            // The CRLF after each chunk's data is consumed before the next size
                            // line.
                            if (needCrlf) { line(); needCrlf = false }
                            val size = line().substringBefore(';').trim().toLongOrNull(16)
                                ?: throw IOException("bad chunk size")
                            if (size < 0) throw IOException("bad chunk size")
                            if (size == 0L) {
                                // Trailers until the empty line.
                                while (line().isNotEmpty()) {}
                                // Trailer lines are read and discarded, so the connection is
                                // positioned at the next response before pooling.
                                finish(true); return -1
                            }
                            remaining = size
                        }
                        val n = c.input.read(b, off, minOf(len.toLong(), remaining).toInt())
                        if (n < 0) throw EOFException("chunk ended early")
                        remaining -= n
                        if (remaining == 0L) needCrlf = true
                        n
                    }
                }
            } catch (e: IOException) {
                finish(false) // a broken stream never goes back to the pool
                throw e
            }
        }

        private fun line(): String {
            val sb = StringBuilder()
            while (true) {
                val b = c.input.read()
                if (b < 0) throw EOFException("connection closed inside a chunk header")
                if (b == '\n'.code) return sb.toString().trimEnd('\r')
                if (sb.length > 1024) throw IOException("chunk header too long")
                sb.append(b.toChar())
            }
        }

        /**
         * This is capped at the bytes left in the body so it never reports bytes that belong to
         * the next response.
         */
        override fun available(): Int =
            if (done) 0 else minOf(c.input.available().toLong(),
                if (mode == Mode.TO_CLOSE) Long.MAX_VALUE else remaining).toInt()

        // Closing before the body's end never returns the connection to the pool.
        override fun close() = finish(false)
    }
}
