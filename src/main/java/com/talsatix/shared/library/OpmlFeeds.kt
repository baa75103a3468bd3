package com.talsatix.shared.library

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The feeds of the shows an account follows, as the server knows them. */
object OpmlFeeds {
    /** The account's followed shows with their feeds; null when the server gave no list. */
    fun read(transport: SyncTransport, account: AccountId): List<OpmlShow>? {
        val answer = transport.exchange(SyncRequest("GET", "/v1/me/feeds", account = account))
        if (answer !is SyncAnswer.Http || answer.status != 200) return null
        return runCatching {
            (Json.parseToJsonElement(answer.body).jsonObject["feeds"] as JsonArray).map {
                val o = it.jsonObject
                OpmlShow(
                    title = o["title"]!!.jsonPrimitive.content,
                    pageUrl = o["pageUrl"]!!.jsonPrimitive.content,
                    feedUrl = o["feedUrl"]?.jsonPrimitive?.takeIf { p -> p.isString }?.content,
                )
            }
        }.getOrNull()
    }
}
