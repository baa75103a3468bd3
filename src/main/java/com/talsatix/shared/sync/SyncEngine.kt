package com.talsatix.shared.sync

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoreClock
import kotlin.random.Random

/** How one sync run ended. */
sealed interface SyncOutcome {
    /** Sent and received; [parts] of the listening state changed. */
    data class Done(val parts: Set<ListeningPart>) : SyncOutcome

    /** The server refused the token. */
    data object Unauthorized : SyncOutcome

    /** No answer, or one that could not be used. */
    data object Failed : SyncOutcome
}

/**
 * One account's sync with the server: it sends the store's unsent changes with the cursor of the
 * last run, and writes what the server has from other devices since then. Runs block.
 */
class SyncEngine(
    private val store: LocalStore,
    private val account: AccountId,
    private val transport: SyncTransport,
    private val decoder: JsonSyncDecoder,
    private val clock: StoreClock,
    private val random: Random,
    private val log: ((String) -> Unit)?,
) {
    fun run(): SyncOutcome {
        val sent = store.unsentChanges(account)
        // The batch id lets the server take a batch once when an answer is lost and it is sent again.
        val mark = sent.hashCode().toString(16)
        val batch = store.setting(account, BATCH_KEY)?.takeIf { it.endsWith(":$mark") }?.substringBefore(':')
            ?: random.nextLong().toULong().toString(16).also { store.putSetting(account, BATCH_KEY, "$it:$mark", false) }
        val answer = transport.exchange(
            SyncRequest("POST", "/v1/sync", decoder.request(store.setting(account, CURSOR_KEY), batch, sent), account = account),
        )
        if (answer is SyncAnswer.Http && answer.status == 401) return SyncOutcome.Unauthorized
        val page = (answer as? SyncAnswer.Http)?.takeIf { it.status == 200 }?.let { decoder.page(it.body) }
            ?: return SyncOutcome.Failed
        store.markSent(account, sent)
        store.putSetting(account, BATCH_KEY, "", false)
        val applied = store.applyRemote(account, page.changes)
        store.putSetting(account, CURSOR_KEY, page.cursor, false)
        log?.invoke("sync sent=${sent.size} got=${page.changes.size} at=${clock.wallMs()}")
        return SyncOutcome.Done(applied.mapNotNull(PARTS::get).toSet())
    }

    companion object {
        /** The account setting that keeps the server's cursor; it is not synced itself. */
        const val CURSOR_KEY = "sync.cursor"

        /** The account setting that keeps the id of a batch whose answer has not come yet; it is not synced itself. */
        private const val BATCH_KEY = "sync.batch"

        private val PARTS = mapOf(
            "library" to ListeningPart.LIBRARY,
            "position" to ListeningPart.POSITIONS,
            "play" to ListeningPart.HISTORY,
            "saved" to ListeningPart.LIBRARY,
        )
    }
}
