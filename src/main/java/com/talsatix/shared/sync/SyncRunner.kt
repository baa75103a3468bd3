package com.talsatix.shared.sync

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import java.util.concurrent.Future

/**
 * When the account syncs. Store changes wait for a quiet spell ([DEBOUNCE_MS], longer while
 * playing, since positions are written as the item plays) but no longer than [MAX_WAIT_MS] after
 * the first; a network change, coming to the foreground and an account change run at once. In
 * the foreground it also runs every [PERIOD_MS]; a failed run is retried with a growing delay.
 * Runs happen one at a time on [loop]; a refused token asks for a session [refresh].
 */
class SyncRunner(
    private val loop: ExecutorSyncLoop,
    private val clock: StoreClock,
    private val resolveAccount: () -> AccountId?,
    private val engineFactory: (AccountId) -> SyncEngine,
    private val refresh: () -> Unit,
    private val log: (String) -> Unit,
    private val onListening: (AccountId, Set<ListeningPart>) -> Unit,
    private val onRunning: (Boolean) -> Unit,
) {
    private var pending: Future<*>? = null
    private var askedAtMs: Long? = null
    /** A run is due at once; later requests don't put it off. */
    private var urgent = false
    private var foreground = false
    @Volatile private var playing = false
    private var failures = 0
    private var engine: Pair<AccountId, SyncEngine>? = null

    fun onStoreChanged() = request(if (playing) PLAYING_DEBOUNCE_MS else DEBOUNCE_MS)

    fun onNetworkChanged() = request(0)

    fun foreground(on: Boolean) {
        synchronized(this) { foreground = on }
        if (on) request(0)
    }

    fun onAccountChanged() {
        synchronized(this) {
            engine = null
            failures = 0
        }
        request(0)
    }

    /** Playback started or stopped; a stop sends the last position soon. */
    fun playing(on: Boolean) {
        playing = on
        if (!on) request(DEBOUNCE_MS)
    }

    @Synchronized
    private fun request(delayMs: Long) {
        if (urgent && pending != null) return
        urgent = delayMs == 0L
        val now = clock.wallMs()
        val first = askedAtMs ?: now.also { askedAtMs = it }
        pending?.cancel(false)
        pending = loop.schedule(maxOf(0L, minOf(now + delayMs, first + MAX_WAIT_MS) - now)) { run() }
    }

    /** Schedules a run after [delayMs] unless one is due already. */
    @Synchronized
    private fun later(delayMs: Long) {
        if (pending == null) pending = loop.schedule(delayMs) { run() }
    }

    private fun run() {
        synchronized(this) {
            pending = null
            askedAtMs = null
            urgent = false
        }
        val account = resolveAccount() ?: return
        val engine = synchronized(this) {
            engine?.takeIf { it.first == account }?.second ?: engineFactory(account).also { engine = account to it }
        }
        onRunning(true)
        val outcome = try {
            engine.run()
        } catch (e: Exception) {
            log("sync error ${e.javaClass.simpleName}")
            SyncOutcome.Failed
        } finally {
            onRunning(false)
        }
        log("sync outcome=$outcome")
        when (outcome) {
            is SyncOutcome.Done -> {
                synchronized(this) { failures = 0 }
                if (outcome.parts.isNotEmpty()) onListening(account, outcome.parts)
            }
            SyncOutcome.Unauthorized -> refresh()
            SyncOutcome.Failed -> {
                val n = synchronized(this) { ++failures }
                later(minOf(RETRY_MS shl minOf(n - 1, 5), PERIOD_MS))
            }
        }
        if (synchronized(this) { foreground }) later(PERIOD_MS)
    }

    companion object {
        const val DEBOUNCE_MS = 2_000L
        const val PLAYING_DEBOUNCE_MS = 60_000L
        const val MAX_WAIT_MS = 120_000L
        const val PERIOD_MS = 300_000L
        const val RETRY_MS = 15_000L
    }
}
