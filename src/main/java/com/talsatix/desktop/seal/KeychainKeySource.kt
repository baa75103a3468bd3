package com.talsatix.desktop.seal

import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The key in the OS credential store, kept as one generic-password item
 * under [service] and [account].
 *
 * A failed read is never reported as a missing key: [load] answers
 * [KeyLoad.Unavailable] when the store refused or did not answer, and
 * [KeyLoad.Missing] only when it said there is no item.
 *
 * Every call is bounded: it runs on a daemon thread, waits at most
 * [callBoundMs], and a call asked while an earlier one is still running
 * is refused.
 */
class KeychainKeySource(
    private val api: SecItemApi,
    private val label: String,
    private val service: String = SERVICE,
    private val account: String = ACCOUNT,
    private val callBoundMs: Long = CALL_BOUND_MS,
) : KeySource {

    override val kind: String = "keychain"

    /**
     * Volatile so that a thread other than the caller reads the reason the last call set.
     */
    @Volatile
    override var reason: KeyringReason = KeyringReason.AVAILABLE
        private set

    private val inFlightLock = Any()
    private var inFlight: FutureTask<*>? = null

    override fun load(): KeyLoad {
        // Each call can block for up to callBoundMs, which is 60 s by default, so it must stay off
        // the main thread.
        OcThreads.assertNotMain()
        // A null here means timed out, busy or thrown, and bounded has already set the reason, so
        // no status is mapped.
        val lookup = bounded { api.find(service, account) } ?: return KeyLoad.Unavailable
        return when (val found = lookup.value) {
            KeychainLookup.NotFound -> {
                reason = KeyringReason.AVAILABLE
                KeyLoad.Missing
            }
            is KeychainLookup.Failed -> {
                failed(found.status)
                // The store answered no: that is not a first run.
                KeyLoad.Unavailable
            }
            is KeychainLookup.Found -> {
                reason = KeyringReason.AVAILABLE
                // A stored value of the wrong length is wiped and treated as no key.
                if (found.data.size == KEY_BYTES) KeyLoad.Found(found.data)
                else {
                    found.data.fill(0)
                    KeyLoad.Missing
                }
            }
        }
    }

    override fun store(key: ByteArray) {
        OcThreads.assertNotMain()
        var status = addOnce(key)
        // The item already exists (-25299): delete it once, then add again.
        if (status == -25299) {
            val deleted = bounded { api.delete(service, account) } ?: throw java.io.IOException("keychain did not answer")
            val removed = deleted.value as Int
            if (removed != 0 && removed != -25300) {   // gone is what we wanted
                failed(removed)
                throw java.io.IOException("keychain refused the replace")
            }
            // Only one retry is made: a second -25299 falls through to the status check and
            // throws.
            status = addOnce(key)
        }
        if (status != 0) {
            failed(status)
            throw java.io.IOException("keychain refused the key")
        }
        reason = KeyringReason.AVAILABLE
    }

    private fun addOnce(key: ByteArray): Int {
        // The native call gets a copy that is wiped afterwards; the caller's
        // bytes are left alone.
        val handed = key.copyOf()
        return try {
            val added = bounded { api.add(service, account, label, handed) } ?: throw java.io.IOException("keychain did not answer")
            added.value as Int
        } finally {
            handed.fill(0)
        }
    }

    /**
     * Deletes the item; an item that is already gone (-25300) counts as success.
     */
    override fun drop() {
        OcThreads.assertNotMain()
        val deleted = bounded { api.delete(service, account) } ?: throw java.io.IOException("keychain did not answer")
        val status = deleted.value as Int
        if (status != 0 && status != -25300) {
            failed(status)
            throw java.io.IOException("keychain refused the delete")
        }
        reason = KeyringReason.AVAILABLE
    }

    /**
     * Run the OS call where it cannot take the main thread with it, and spend
     * no more than [callBoundMs] waiting. Returns null when the answer is not
     * in time; the reason is already set.
     */
    private fun <T> bounded(task: () -> T): Ran<T>? {
        val future = FutureTask<T>(Callable { task() })
        synchronized(inFlightLock) {
            val running = inFlight
            if (running != null && !running.isDone) {
                // An earlier call is still running: refuse instead of starting another.
                reason = KeyringReason.TIMEOUT
                OcLog.line("OcSeal", "error timeout busy")
                return null
            }
            // A task that timed out stays here until it finishes, so every later call is refused
            // until then.
            inFlight = future
        }
        // A daemon thread means a hung OS call cannot keep the JVM from exiting after the wait is
        // abandoned.
        val worker = Thread(future, "oc-keychain").also { it.isDaemon = true }
        worker.start()
        return try {
            // The worker is not stopped on timeout; it keeps running in the background.
            Ran(future.get(callBoundMs, TimeUnit.MILLISECONDS))
        } catch (exc: TimeoutException) {
            reason = KeyringReason.TIMEOUT
            OcLog.line("OcSeal", "error timeout after=${callBoundMs}ms")
            null
        } catch (exc: ExecutionException) {
            // A linkage error or an IllegalStateException means the native
            // library is not usable; anything else means the service is not.
            val cause = exc.cause
            reason = when (cause) {
                is LinkageError,
                is IllegalStateException -> KeyringReason.NO_LIBRARY
                else -> KeyringReason.NO_SERVICE
            }
            OcLog.line(
                "OcSeal",
                "error call=${cause?.javaClass?.simpleName ?: "unknown"} reason=$reason",
            )
            null
        } catch (exc: InterruptedException) {
            // The interrupt flag is restored so the caller's thread still sees the interrupt.
            Thread.currentThread().interrupt()
            reason = KeyringReason.TIMEOUT
            null
        }
    }

    /**
     * The wrapper lets a null result of the task be told apart from the null that means no answer.
     */
    private class Ran<T>(@JvmField val value: T)

    /**
     * Maps a failing OS status to a reason and logs it.
     */
    private fun failed(status: Int) {
        reason = when (status) {
            // interaction not allowed, authorization failed, user canceled
            -25308,
            -25293,
            -128 -> KeyringReason.LOCKED
            else -> KeyringReason.NO_SERVICE
        }
        OcLog.line("OcSeal", "error status=$status")
    }

    override fun toString(): String = "KeychainKeySource(service=$service)"

    companion object {
        const val SERVICE: String = "com.talsatix.desktop"
        const val ACCOUNT: String = "seal-key.v1"

        /**
         * A stored value of any other length is loaded as Missing.
         */
        const val KEY_BYTES: Int = 32

        /** Default bound on one keychain call. */
        private const val CALL_BOUND_MS = 60_000L
    }
}
