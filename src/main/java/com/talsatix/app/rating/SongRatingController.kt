package com.talsatix.app.rating

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * The signed-in account's song ratings (1 up, -1 down) by song key, kept on the server. A rating
 * made while the server is down waits and goes with the next call. Calls run on [lane];
 * [ratings] is written on [main].
 */
class SongRatingController(
    val signedIn: () -> AccountId?,
    private val serverDown: () -> Boolean,
    private val transport: SyncTransport,
    private val lane: ScheduledExecutorService,
    private val main: Executor,
    private val log: (String, String) -> Unit,
) {
    var ratings by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    /** Ratings not yet sent, by song; 0 clears one. Used on [lane] only. */
    private val unsent = LinkedHashMap<String, Int>()

    /** Rates [song]: 1, -1, or 0 to clear. */
    fun rate(song: String, value: Int) {
        ratings = if (value == 0) ratings - song else ratings + (song to value)
        lane.execute {
            unsent[song] = value
            send()
        }
    }

    /** Reloads the ratings of the account now signed in. */
    fun onAccountChanged() = lane.execute {
        unsent.clear()
        val account = signedIn()
        if (account == null) {
            main.execute { ratings = emptyMap() }
            return@execute
        }
        show(transport.exchange(SyncRequest("GET", PATH, account = account)))
    }

    private fun send() {
        val account = signedIn() ?: return
        if (serverDown()) return
        val batch = LinkedHashMap(unsent)
        val answer = transport.exchange(
            SyncRequest("PUT", PATH, buildJsonObject { batch.forEach { (k, v) -> put(k, v) } }.toString(), account = account),
        )
        if (show(answer)) batch.keys.forEach { if (unsent[it] == batch[it]) unsent.remove(it) }
    }

    private fun show(answer: SyncAnswer): Boolean {
        val got = (answer as? SyncAnswer.Http)?.takeIf { it.status == 200 }?.let { http ->
            runCatching {
                (Json.parseToJsonElement(http.body).jsonObject["ratings"] as JsonObject).mapValues { it.value.jsonPrimitive.int }
            }.getOrNull()
        } ?: return false.also { log("OcRating", "not sent") }
        val waiting = HashMap(unsent)
        main.execute { ratings = (got + waiting).filterValues { it != 0 } }
        return true
    }

    private companion object {
        const val PATH = "/v1/me/ratings"
    }
}

/** The song rating controller of the app's sync lane. */
fun songRatingController(
    signedIn: () -> AccountId?,
    serverDown: () -> Boolean,
    transport: SyncTransport,
    lane: ScheduledExecutorService,
    main: Executor,
    log: (String, String) -> Unit,
): SongRatingController = SongRatingController(signedIn, serverDown, transport, lane, main, log)
