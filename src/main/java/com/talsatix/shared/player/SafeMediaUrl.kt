package com.talsatix.shared.player

import java.util.Locale

enum class MediaUrlScheme { HTTP, HTTPS }

/** A media URL that passed [parseSafeMediaUrl]; only the parser makes one. */
class SafeMediaUrl internal constructor(val href: String, val scheme: MediaUrlScheme, val host: String) {
    override fun equals(other: Any?): Boolean = other is SafeMediaUrl && other.href == href

    override fun hashCode(): Int = href.hashCode()

    override fun toString(): String = href
}

/** Why [parseSafeMediaUrl] refused a URL. */
enum class UrlRejection { EMPTY, TOO_LONG, MALFORMED, SCHEME, CREDENTIALS, HOST }

sealed interface SafeMediaUrlResult {
    data class Ok(val url: SafeMediaUrl) : SafeMediaUrlResult

    data class Rejected(val reason: UrlRejection) : SafeMediaUrlResult
}

/** The longest media URL taken by default; redirects pass a larger limit. */
const val MAX_MEDIA_URL = 2048

private val HOST_NAME = Regex("[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?(\\.[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?)*\\.?")
private val IPV6 = Regex("\\[[0-9a-f:.]+]")

/**
 * Checks a media URL before anything is fetched: http or https only, at most [maxLen]
 * characters, no spaces or control characters, no user name or password, and a host name or
 * address with a valid port.
 */
fun parseSafeMediaUrl(raw: String?, maxLen: Int = MAX_MEDIA_URL): SafeMediaUrlResult {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return SafeMediaUrlResult.Rejected(UrlRejection.EMPTY)
    if (text.length > maxLen) return SafeMediaUrlResult.Rejected(UrlRejection.TOO_LONG)
    if (text.any { it <= ' ' || it == '\u007f' }) return SafeMediaUrlResult.Rejected(UrlRejection.MALFORMED)
    val sep = text.indexOf("://")
    if (sep <= 0) return SafeMediaUrlResult.Rejected(UrlRejection.MALFORMED)
    val scheme = when (text.substring(0, sep).lowercase(Locale.ROOT)) {
        "https" -> MediaUrlScheme.HTTPS
        "http" -> MediaUrlScheme.HTTP
        else -> return SafeMediaUrlResult.Rejected(UrlRejection.SCHEME)
    }
    val rest = text.substring(sep + 3)
    val authority = rest.substring(0, rest.indexOfFirst { it == '/' || it == '?' || it == '#' }.let { if (it < 0) rest.length else it })
    if ('@' in authority) return SafeMediaUrlResult.Rejected(UrlRejection.CREDENTIALS)
    val hostPart = if (authority.startsWith("[")) authority.substringBefore(']') + "]" else authority.substringBefore(':')
    val port = authority.substring(minOf(hostPart.length, authority.length)).removePrefix(":")
    if (port.isNotEmpty() && (port.toIntOrNull() ?: 0) !in 1..65535) return SafeMediaUrlResult.Rejected(UrlRejection.MALFORMED)
    val host = hostPart.lowercase(Locale.ROOT)
    if (!authority.startsWith(hostPart) || !HOST_NAME.matches(host) && !IPV6.matches(host)) return SafeMediaUrlResult.Rejected(UrlRejection.HOST)
    return SafeMediaUrlResult.Ok(
        SafeMediaUrl(scheme.name.lowercase(Locale.ROOT) + "://" + rest, scheme, host.removePrefix("[").removeSuffix("]")),
    )
}
