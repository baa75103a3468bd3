package com.talsatix.desktop.seal

import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import java.io.IOException
import java.util.Base64
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The Linux backend: the device key kept as a Secret Service item under [slot].
 *
 * The 32-byte key is stored as its BASE64 text, and every binding call is
 * bounded by [callBoundMs] (default 60 s). Only one binding call runs at a time.
 */
class SecretServiceKeySource(
    private val binding: SecretBinding,
    private val label: String,
    private val slot: String = DEVICE_SLOT,
    private val callBoundMs: Long = CALL_BOUND_MS,
) : KeySource {
    /** The outcome recorded by the last keyring call. */
    @Volatile
    override var reason: KeyringReason = KeyringReason.AVAILABLE
        private set

    override val kind: String get() = "secret-service"

    companion object {
        const val DEVICE_SLOT = "device.v1"
        const val KEY_BYTES = 32
        const val CALL_BOUND_MS = 60_000L

        private const val SECRET_ERROR_DOMAIN = "secret-error"

        /** SecretError.is-locked, in Secret Service's generated code. */
        private const val SECRET_ERROR_IS_LOCKED = 2
    }

    // Single-flight slot: while a bounded call left running after a timeout is
    // still blocked, new calls are refused, so Secret Service calls never stack up.
    private val inFlightLock = Any()
    private var inFlight: java.util.concurrent.FutureTask<*>? = null

    override fun load(): KeyLoad {
        OcThreads.assertNotMain()
        // Null here means the call was busy, timed out or errored, and bounded has already set
        // reason.
        val ran = bounded { binding.lookup(slot) } ?: return KeyLoad.Unavailable
        val result = ran.value
        return when (result) {
            is SecretLookup.NotFound -> {
                // An absent item means the keyring answered, so it counts as available.
                reason = KeyringReason.AVAILABLE
                KeyLoad.Missing
            }
            is SecretLookup.Failed -> {
                failed(result.failure)
                KeyLoad.Unavailable
            }
            is SecretLookup.Found -> {
                reason = KeyringReason.AVAILABLE
                decode(result.secret)
            }
        }
    }

    override fun store(key: ByteArray) {
        OcThreads.assertNotMain()
        // A 32-byte key encodes to 44 BASE64 bytes, padding included, and this copy is wiped in
        // finally.
        val base64 = Base64.getEncoder().encode(key)
        try {
            val ran = bounded { binding.store(slot, label, base64) }
                ?: throw IOException("secret store did not answer")
            // A null value means the call succeeded. Any failure is recorded and turned into an
            // IOException.
            ran.value?.let {
                failed(it)
                throw IOException("secret store refused the key")
            }
            reason = KeyringReason.AVAILABLE
        } finally {
            base64.fill(0)
        }
    }

    override fun drop() {
        OcThreads.assertNotMain()
        val ran = bounded { binding.clear(slot) } ?: throw IOException("secret store did not answer")
        ran.value?.let {
            failed(it)
            throw IOException("secret store refused the delete")
        }
        reason = KeyringReason.AVAILABLE
    }

    private fun decode(base64: ByteArray): KeyLoad =
        try {
            val raw = Base64.getDecoder().decode(base64)
            // A stored value of the wrong length is reported as Missing, and the decoded bytes are
            // wiped.
            if (raw.size == KEY_BYTES) KeyLoad.Found(raw) else KeyLoad.Missing.also { raw.fill(0) }
        } catch (_: IllegalArgumentException) {
            // Text that is not valid BASE64 is also reported as Missing rather than Unavailable.
            KeyLoad.Missing
        } finally {
            base64.fill(0)
        }

    /**
     * A [bounded] result boxed so that a legitimately-null answer (a binding
     * call that succeeded returns no failure) is not conflated with [bounded]'s
     * own not-completed null.
     */
    private class Ran<T>(
        val value: T,
    )

    /**
     * Run one binding call with the bound. Returns null (and records the
     * matching [reason]) when another call is still in flight, or when the call
     * errors or does not return in [callBoundMs].
     */
    private fun <T> bounded(task: () -> T): Ran<T>? {
        /**
         * Built outside the lock, so if the slot is busy it is discarded without ever running.
         */
        val future = FutureTask<T> { task() }
        synchronized(inFlightLock) {
            val busy = inFlight
            if (busy != null && !busy.isDone) {
                // A previous call is still blocked: this call records a TIMEOUT.
                reason = KeyringReason.TIMEOUT
                OcLog.line("OcSeal", "error timeout busy")
                return null
            }
            // The slot keeps this future after a timeout, so later calls are refused until it
            // finishes.
            inFlight = future
        }
        /**
         * A daemon thread, so a call still blocked in the binding cannot keep the JVM from
         * exiting.
         */
        Thread(future, "oc-keyring").apply { isDaemon = true }.start()
        return try {
            Ran(future.get(callBoundMs, TimeUnit.MILLISECONDS))
        } catch (_: TimeoutException) {
            reason = KeyringReason.TIMEOUT
            OcLog.line("OcSeal", "error timeout after=${callBoundMs}ms")
            null
        } catch (_: InterruptedException) {
            // Restore the interrupt flag for the caller, while the call itself keeps running.
            Thread.currentThread().interrupt()
            reason = KeyringReason.TIMEOUT
            null
        } catch (e: ExecutionException) {
            val cause = e.cause
            reason = when (cause) {
                // No usable binding, or native linkage failed mid-call.
                is LinkageError, is IllegalStateException -> KeyringReason.NO_LIBRARY
                // A reachable binding that errored.
                else -> KeyringReason.NO_SERVICE
            }
            OcLog.line("OcSeal", "error call=${cause?.javaClass?.simpleName ?: "unknown"} reason=$reason")
            null
        }
    }

    /** Record why the keyring is not usable — domain and code only, no payload. */
    private fun failed(failure: SecretFailure) {
        // Only the is-locked code in the secret-error domain maps to LOCKED, and every other
        // failure maps to NO_SERVICE.
        reason = if (failure.domain == SECRET_ERROR_DOMAIN && failure.code == SECRET_ERROR_IS_LOCKED) {
            KeyringReason.LOCKED
        } else {
            KeyringReason.NO_SERVICE
        }
        OcLog.line("OcSeal", "error domain=${failure.domain} code=${failure.code}")
    }

    override fun toString(): String = "SecretServiceKeySource(slot=$slot)"
}
