package com.talsatix.desktop.auth

/**
 * Turns the bytes a connection has written into a verdict about the request they contain. It
 * opens nothing, binds nothing, and touches no clock, so a refusal needs no socket to reproduce.
 */
object LoopbackRequest {
    const val PATH: String = "/callback"

    /** Query values outside this shape are refused. */
    private val SAFE_VALUE: Regex = Regex("^[A-Za-z0-9_-]{1,64}$")

    const val MAX_HEAD_BYTES: Int = 8192

    fun parse(head: String, port: Int): LoopbackVerdict {
        val lines = head.split("\r\n")
        val requestLine = lines[0].split(' ')
        if (requestLine.size != 3 || !requestLine[2].startsWith("HTTP/1.")) {
            return LoopbackVerdict.Refuse("format")
        }
        if (requestLine[0] != "GET") return LoopbackVerdict.Refuse("method")

        val hosts = lines.drop(1)
            .filter { it.isNotEmpty() }
            .map {
                val separator = it.indexOf(':')
                // This return leaves parse, not the lambda, because map is inline; one header line
                // without a name refuses the whole request.
                if (separator <= 0) return LoopbackVerdict.Refuse("format")
                it.substring(0, separator).trim() to it.substring(separator + 1).trim()
            }
            .filter { it.first.equals("host", ignoreCase = true) }
        if (hosts.size != 1 || hosts[0].second != "127.0.0.1:$port") {
            return LoopbackVerdict.Refuse("host")
        }

        val target = requestLine[1]
        val query = target.indexOf('?')
        // Everything before '?' must equal /callback exactly; "/callback/" is refused.
        if ((if (query < 0) target else target.substring(0, query)) != PATH) {
            return LoopbackVerdict.Refuse("path")
        }
        if (query < 0) return LoopbackVerdict.Refuse("format") // a cancel carries state

        val values = mutableMapOf<String, String>()
        for (pair in target.substring(query + 1).split('&')) {
            val separator = pair.indexOf('=')
            // An empty query, a trailing '&' or a bare key has no '=' past index 0 and is refused.
            if (separator <= 0) return LoopbackVerdict.Refuse("format")
            val key = pair.substring(0, separator)
            val value = pair.substring(separator + 1)
            if (key !in setOf("code", "state", "error") ||
                key in values ||
                !SAFE_VALUE.matches(value)
            ) {
                return LoopbackVerdict.Refuse("format")
            }
            values[key] = value
        }

        val state = values["state"] ?: return LoopbackVerdict.Refuse("format")
        return when (values.keys) {
            setOf("code", "state") -> LoopbackVerdict.Accept(values.getValue("code"), state)
            // Only a user's refusal counts as a cancel; any other error is refused.
            setOf("state", "error") ->
                if (values["error"] == "access_denied") {
                    LoopbackVerdict.Cancel(state)
                } else {
                    LoopbackVerdict.Refuse("format")
                }
            else -> LoopbackVerdict.Refuse("format")
        }
    }
}
