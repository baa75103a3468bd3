package com.talsatix.app.taste

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.Executor
import kotlin.random.Random

/**
 * Listening signals (liked, skipped, dwelt on) sent to the server for the account, in batches: a
 * batch that can't be sent stays queued (the newest [MAX_QUEUED]) and goes again, whole and under
 * the same id, before the signals queued after it; each batch carries a random id so a batch sent
 * twice counts once.
 */
class SignalSender(
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val account: () -> AccountId,
    private val reachability: () -> Reachability,
    private val nowMs: () -> Long,
    private val random: Random,
    private val log: (String, String) -> Unit,
) {
    private data class Signal(val kind: String, val id: String, val value: Long, val atMs: Long, val batch: String? = null)

    private val queue = ArrayDeque<Signal>()

    /** Queues one signal of [kind] on item [id] and sends what is queued. */
    fun send(kind: String, id: String, value: Long = 0) {
        synchronized(queue) {
            queue.addLast(Signal(kind, id, value, nowMs()))
            while (queue.size > MAX_QUEUED) queue.removeFirst()
        }
        net.execute { flush() }
    }

    private fun flush() {
        if (reachability() == Reachability.DOWN) return
        val batch = synchronized(queue) {
            // A batch that failed sits at the front with its id, and goes again alone.
            val held = queue.firstOrNull()?.batch
            List(if (held == null) queue.size else queue.count { it.batch == held }) { queue.removeFirst() }
        }.takeIf { it.isNotEmpty() } ?: return
        val batchId = batch.first().batch ?: random.nextLong().toULong().toString(16)
        val body = buildJsonObject {
            put("batch", batchId)
            put("signals", buildJsonArray {
                batch.forEach { s ->
                    add(buildJsonObject { put("kind", s.kind); put("id", s.id); put("value", s.value); put("atMs", s.atMs) })
                }
            })
        }.toString()
        val answer = runCatching { transport.exchange(SyncRequest("POST", "/v1/signals", body, account = account())) }.getOrNull()
        val ok = (answer as? SyncAnswer.Http)?.status in 200..299
        if (!ok) synchronized(queue) { batch.asReversed().forEach { queue.addFirst(it.copy(batch = batchId)) }; while (queue.size > MAX_QUEUED) queue.removeFirst() }
        log("OcSignals", "sent n=${batch.size} ok=$ok")
        // The signals queued after a resent batch go next.
        if (ok && batch.first().batch != null) flush()
    }

    private companion object {
        const val MAX_QUEUED = 100
    }
}
