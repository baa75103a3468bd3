package com.talsatix.shared.catalog

import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.net.URLEncoder

// Small readers shared by the catalogue page parsers: the pages are JSON objects, read field by
// field so that a missing or mistyped field reads as absent rather than failing the page.

/** The body as a JSON object, or null when it is not one. */
fun jsonObjectOf(body: String): JsonObject? = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

fun JsonObject.dbl(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.objs(key: String): List<JsonObject> = (this[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

fun JsonObject.strs(key: String): List<String> =
    (this[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

/** A server path made absolute on [origin]; absolute URLs stay as they are. */
fun absUrl(origin: String, url: String?): String? = when {
    url.isNullOrBlank() -> null
    url.startsWith("/") -> origin.trimEnd('/') + url
    else -> url
}

/** One path segment or query value, percent-encoded. */
fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

/** A GET of [path], revalidated with [etag] when one is kept. */
fun getRequest(path: String, etag: String? = null): SyncRequest = SyncRequest("GET", path, etag = etag)
