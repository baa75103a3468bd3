package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.TranscriptLine
import com.talsatix.shared.transcript.TranscriptSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.net.URI

// Show and episode pages of the content origin, as JSON:
//   GET /v1/podcasts/{slug}            {"podcast": {...}, "description": "...", "episodes": [{...}, ...]}
//   GET /v1/podcasts/{slug}/{episode}  {"podcast": {...}, "episode": {...}, "description": "...",
//                                       "descriptionHtml": "...", "transcript": {"lines": [...]}}
// podcast: id, slug, title, image; episode: id, slug, title, audioUrl, image, durationSeconds,
// publishedAtMs; transcript line: startMs, endMs, text. Relative addresses resolve against the origin.

private val SLUG = Regex("[A-Za-z0-9][A-Za-z0-9._~-]{0,199}")

/** The show page request for [slug]; null for a slug that can't name a page. */
fun showPageRequest(slug: String): SyncRequest? =
    slug.takeIf { SLUG.matches(it) }?.let { SyncRequest("GET", "/v1/podcasts/$it") }

/** The episode page request; null when either slug can't name a page. */
fun episodePageRequest(podcastSlug: String, episodeSlug: String): SyncRequest? =
    if (SLUG.matches(podcastSlug) && SLUG.matches(episodeSlug)) SyncRequest("GET", "/v1/podcasts/$podcastSlug/$episodeSlug")
    else null

/** A show page body, or null when it does not read. */
fun parseShowPage(body: String, origin: String): ShowPage? = runCatching {
    val o = Json.parseToJsonElement(body).jsonObject
    val podcast = podcastOf(o.obj("podcast")!!, origin)
    val episodes = o["episodes"]?.jsonArray.orEmpty().mapNotNull { runCatching { episodeOf(it.jsonObject, origin) }.getOrNull() }
    ShowPage(ShowHead(podcast, o.text("description")), episodes.sortedByDescending { it.publishedAtMs ?: Long.MIN_VALUE })
}.getOrNull()

/** An episode page body, or null when it does not read. */
fun parseEpisodePage(body: String, origin: String): EpisodeRecord? = runCatching {
    val o = Json.parseToJsonElement(body).jsonObject
    val lines = o.obj("transcript")?.get("lines")?.jsonArray?.map {
        val l = it.jsonObject
        TranscriptLine(l["startMs"]!!.jsonPrimitive.longOrNull!!, l["endMs"]?.jsonPrimitive?.longOrNull, l.text("text")!!)
    }
    EpisodeRecord(
        podcast = podcastOf(o.obj("podcast")!!, origin),
        episode = episodeOf(o.obj("episode")!!, origin),
        transcript = lines?.takeIf { it.isNotEmpty() }?.let { Transcript(it, TranscriptSource.PUBLISHER, translatable = true) },
        description = o.text("description"),
        descriptionHtml = o.text("descriptionHtml"),
    )
}.getOrNull()

private fun podcastOf(o: JsonObject, origin: String) =
    CatalogPodcast(o.text("id")!!, o.text("slug")!!, o.text("title")!!, o.text("image")?.let { absolute(it, origin) })

private fun episodeOf(o: JsonObject, origin: String) = CatalogEpisode(
    id = o.text("id")!!,
    slug = o.text("slug")!!,
    title = o.text("title")!!,
    audioUrl = o.text("audioUrl")?.let { absolute(it, origin) },
    image = o.text("image")?.let { absolute(it, origin) },
    durationSeconds = o["durationSeconds"]?.jsonPrimitive?.longOrNull,
    publishedAtMs = o["publishedAtMs"]?.jsonPrimitive?.longOrNull,
)

private fun absolute(url: String, origin: String): String =
    if (origin.isBlank()) url else runCatching { URI(origin.trimEnd('/') + "/").resolve(url).toString() }.getOrDefault(url)

private fun JsonObject.obj(key: String): JsonObject? = (this[key] as? JsonObject)

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
