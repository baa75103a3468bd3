package com.talsatix.shared.sources

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The server's source policy: which [Source]s are off, as fetched at [fetchedAtMs]. */
data class Policy(val disabled: Set<Source>, val fetchedAtMs: Long) {
    fun enabled(source: Source): Boolean = source !in disabled

    companion object {
        /** `{"disabled": ["RADIO_BROWSER", ...]}`; unknown names are ignored; null when it does not read. */
        fun parse(body: String, nowMs: Long): Policy? = runCatching {
            val names = Json.parseToJsonElement(body).jsonObject["disabled"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
            Policy(Source.entries.filter { it.name in names }.toSet(), nowMs)
        }.getOrNull()
    }
}
