package com.talsatix.shared.video

import java.net.URI

/** True for an http(s) link to YouTube itself, which a video page opens in the browser. */
fun isYoutubeExternal(url: String): Boolean {
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    if (uri.scheme?.lowercase() !in setOf("http", "https")) return false
    val host = uri.host?.lowercase() ?: return false
    return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
}
