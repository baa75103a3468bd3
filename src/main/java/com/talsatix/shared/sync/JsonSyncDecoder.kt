package com.talsatix.shared.sync

import com.talsatix.shared.store.StoreChange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** What the server sent back: its [cursor] and the changes after the one the request named. */
data class SyncPage(val cursor: String, val changes: List<StoreChange>)

/**
 * The sync exchange's JSON: the request `{since, batch, changes: [{entity, key, value, atMs}]}`
 * and the answer `{cursor, changes: [...]}`, where `value` is the record or null when removed.
 */
object JsonSyncDecoder {
    fun request(since: String?, batch: String, changes: List<StoreChange>): String = buildJsonObject {
        put("since", since)
        put("batch", batch)
        put("changes", buildJsonArray {
            for (c in changes) add(buildJsonObject {
                put("entity", c.entity)
                put("key", c.key)
                put("value", c.value?.let { Json.parseToJsonElement(it) } ?: JsonNull)
                put("atMs", c.atMs)
            })
        })
    }.toString()

    /** The page in [body], or null when it is not one. */
    fun page(body: String): SyncPage? = runCatching {
        val o = Json.parseToJsonElement(body).jsonObject
        SyncPage(
            cursor = o["cursor"]!!.jsonPrimitive.content,
            changes = (o["changes"] as JsonArray).map { e ->
                val c = e.jsonObject
                StoreChange(
                    entity = c["entity"]!!.jsonPrimitive.content,
                    key = c["key"]!!.jsonPrimitive.content,
                    value = c["value"]?.takeIf { it !is JsonNull }?.let(JsonElement::toString),
                    atMs = c["atMs"]?.jsonPrimitive?.longOrNull ?: 0L,
                )
            },
        )
    }.getOrNull()
}
