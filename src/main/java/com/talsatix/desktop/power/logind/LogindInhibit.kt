package com.talsatix.desktop.power.logind

import com.talsatix.desktop.power.SleepInhibit
import java.util.concurrent.TimeUnit

/**
 * Holds a systemd-logind `sleep` inhibit by spawning the stock `systemd-inhibit` CLI as a child
 * process and **destroying that process** (and its descendants) on [release]. When logind is not
 * reachable, or the inhibitor cannot be started or exits at once, [hold] reports `false` instead of
 * throwing.
 *
 * The `hold`/`release` surface is synchronized, so a second concurrent `hold` cannot spawn a
 * duplicate inhibitor.
 */
class LogindInhibit(
    private val busAddress: String? = null,
    private val command: (why: String) -> List<String> = ::systemdInhibitCommand,
    private val spawn: (List<String>) -> Process = { cmd ->
        ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    },
    private val probe: (String?) -> Boolean = ::logindAvailable,
    private val settleMs: Long = 300L,
    private val log: (String) -> Unit = {},
) : SleepInhibit {

    private var child: Process? = null

    /** Tri-state probe cache: null = not yet probed. */
    private var available: Boolean? = null

    @Synchronized
    override fun hold(why: String): Boolean {
        // A live child already holds the inhibit, so a repeat hold spawns nothing. A dead one is
        // dropped and respawned.
        child?.let { if (it.isAlive) return true }
        child = null
        // The bus probe runs at most once per instance. A false result is cached, so logind
        // appearing later is never seen.
        val ok = available ?: probe(busAddress).also { available = it }
        if (!ok) {
            log("inhibit none reason=NO_LOGIND")
            return false
        }
        return spawnHold(why)
    }

    @Synchronized
    override fun release() {
        val p = child ?: return
        // Clearing child before teardown keeps release idempotent, because a second call returns
        // at the line above.
        child = null
        // Descendants such as the inner sleep are destroyed first. Killing only systemd-inhibit
        // could leave them running. Failures are ignored so the parent is still destroyed.
        runCatching { p.descendants().forEach { it.destroy() } }
        p.destroy()
        // Allows STOP_GRACE_S (2 s) for a normal exit before forcing it.
        if (!p.waitFor(STOP_GRACE_S, TimeUnit.SECONDS)) p.destroyForcibly()
        log("inhibit released")
    }

    /**
     * Spawn the inhibitor; a child that has already exited within [settleMs] counts as no hold.
     */
    private fun spawnHold(why: String): Boolean {
        val proc = try {
            spawn(command(why))
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            log("inhibit none reason=SPAWN ${e.javaClass.simpleName}")
            return false
        }
        // Blocks the caller, while holding the lock, for up to settleMs (300 ms by default). A
        // child that exits within that window holds nothing.
        val exitedEarly = proc.waitFor(settleMs, TimeUnit.MILLISECONDS)
        if (exitedEarly) {
            log("inhibit none reason=EXIT")
            return false
        }
        child = proc
        log("inhibit held")
        return true
    }

    private companion object {
        const val STOP_GRACE_S: Long = 2L
    }
}
