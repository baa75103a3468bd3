/*
 * Keeps the signed-in account's preferences in a Compose state that screens read. load fetches
 * them with a GET on the lane executor. set shows a change at once, on the calling thread, and
 * then sends a PUT on the lane. Both pass the server's answer through show, which parses it and
 * posts the new state to the main executor. A failed load keeps the values already shown, as long
 * as they belong to the same account.
 */
package com.talsatix.app.account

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
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/** The account's preferences as the screen shows them; [values] by key. */
data class PreferencesUi(
    val account: AccountId? = null,
    val values: Map<String, String> = emptyMap(),
    val loading: Boolean = false,
    val failed: Boolean = false,
)

/**
 * The signed-in account's preferences, kept on the server. Calls run on [lane]; [ui] is written
 * on [main]. Signed out there are none.
 */
class PreferencesController(
    private val signedIn: () -> AccountId?,
    private val transport: SyncTransport,
    private val lane: ScheduledExecutorService,
    private val main: Executor,
    private val log: (String, String) -> Unit,
) {
    var ui by mutableStateOf(PreferencesUi())
        private set

    /**
     * Signed out, the state is cleared. Otherwise it is marked as loading, keeping the current
     * values only when they belong to the same account, so one account's preferences never appear
     * under another. The GET then runs on the lane, and show replaces the state once the answer
     * arrives.
     */
    fun load() = lane.execute {
        val account = signedIn()
        if (account == null) {
            main.execute { ui = PreferencesUi() }
            return@execute
        }
        main.execute {
            val kept = if (ui.account == account) ui.values else emptyMap()
            ui = ui.copy(account = account, values = kept, loading = true, failed = false)
        }
        show(account, transport.exchange(SyncRequest("GET", PATH, account = account)))
    }

    /** Sets [key] to [value]: shown at once, put back when the server does not take it. */
    fun set(key: String, value: String) {
        // before is the state prior to this change. If the PUT is not taken, the screen returns to
        // it with failed set, which drops this change. If the account is signed out by the time
        // the lane runs, nothing is sent and the new value stays shown.
        val before = ui
        ui = ui.copy(values = ui.values + (key to value), failed = false)
        lane.execute {
            val account = signedIn() ?: return@execute
            val answer = transport.exchange(
                SyncRequest("PUT", PATH, buildJsonObject { put(key, value) }.toString(), account = account),
            )
            if (!show(account, answer)) main.execute { ui = before.copy(failed = true) }
        }
    }

    /**
     * Only an Http answer with status 200 whose body holds a "preferences" object yields values,
     * each one a primitive's text content. For example, {"preferences":{"explicit":"on"}} gives
     * explicit to on. Any other answer, or a body that fails to parse, yields null: the shown
     * values are kept and failed is set. The Boolean tells set whether to roll back.
     */
    private fun show(account: AccountId, answer: SyncAnswer): Boolean {
        val values = (answer as? SyncAnswer.Http)?.takeIf { it.status == 200 }?.let { http ->
            runCatching {
                (Json.parseToJsonElement(http.body).jsonObject["preferences"] as JsonObject)
                    .mapValues { it.value.jsonPrimitive.content }
            }.getOrNull()
        }
        // The log line records only whether values were read, not which account was used.
        log("OcPrefs", "load account=${values != null}")
        main.execute { ui = PreferencesUi(account, values ?: ui.values, loading = false, failed = values == null) }
        return values != null
    }

    private companion object {
        const val PATH = "/v1/me/preferences"
    }
}
