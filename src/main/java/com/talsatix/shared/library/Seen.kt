package com.talsatix.shared.library

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** The most episode ids a seen list keeps. */
const val SEEN_MAX = 500

/** The ids of a stored seen list; null when none is stored or it does not read. */
fun decodeSeen(text: String?): List<String>? = text?.let {
    runCatching { Json.parseToJsonElement(it).jsonArray.map { e -> e.jsonPrimitive.content } }.getOrNull()
}

fun encodeSeen(ids: List<String>): String = JsonArray(ids.map(::JsonPrimitive)).toString()

/** [new] first, then the rest of [old], without repeats, at most [SEEN_MAX]. */
fun mergeSeen(old: List<String>, new: List<String>): List<String> =
    LinkedHashSet<String>().apply { addAll(new); addAll(old) }.take(SEEN_MAX)
