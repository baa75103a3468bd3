package com.talsatix.shared.sources

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder

/**
 * Song covers straight from Deezer's public search (`https://api.deezer.com/search`), when the
 * source [policy] allows song art. After a refusal or no answer it rests for [REST_MS] by [clock].
 */
class DeezerDirect(
    private val transport: HttpSourceTransport,
    private val policy: () -> Policy?,
    private val clock: () -> Long,
) {
    @Volatile
    private var restUntil = 0L

    /** The cover of the song titled "Artist - Title" (or just a title); null when none is found. Blocks. */
    fun cover(title: String): String? {
        if (policy()?.enabled(Source.SONG_ART) == false || clock() < restUntil) return null
        val artist = title.substringBefore(" - ", "").trim()
        val track = title.substringAfter(" - ").trim()
        val q = if (artist.isEmpty()) track else "artist:\"$artist\" track:\"$track\""
        val r = transport.get("https://api.deezer.com/search?limit=1&q=" + URLEncoder.encode(q, Charsets.UTF_8))
        if (r == null || r.status != 200) {
            restUntil = clock() + REST_MS
            return null
        }
        return runCatching {
            val first = Json.parseToJsonElement(r.text()).jsonObject["data"]?.jsonArray?.firstOrNull()?.jsonObject
            first?.get("album")?.jsonObject?.get("cover_medium")?.jsonPrimitive?.content
        }.getOrNull()?.takeIf { it.startsWith("https://") }
    }

    private companion object {
        const val REST_MS = 5 * 60_000L
    }
}
