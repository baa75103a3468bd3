package com.talsatix.app.taste

import com.talsatix.app.tune.WaveSeed
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.Executor

/** The wave the account listens to, kept on the server so its other devices follow. */
class AccountWave(
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val account: () -> AccountId,
    private val reachability: () -> Reachability,
    private val nowMs: () -> Long,
) {
    /** Puts [seed] as the account's wave; [done] gets whether the server took it, on the UI thread. */
    fun put(seed: WaveSeed, done: (Boolean) -> Unit) {
        if (reachability() == Reachability.DOWN) return main.execute { done(false) }
        net.execute {
            val body = buildJsonObject { put("wave", seed.id); seed.media?.let { put("media", it) }; put("atMs", nowMs()) }.toString()
            val answer = runCatching { transport.exchange(SyncRequest("PUT", "/v1/waves/current", body, account = account())) }.getOrNull()
            val ok = (answer as? SyncAnswer.Http)?.status in 200..299
            main.execute { done(ok) }
        }
    }
}
