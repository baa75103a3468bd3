/*
 * Holds named executors ("lanes") for the app's kinds of background work, plus a Swing
 * event-thread executor. Each lane creates its threads only on first access, so created and
 * shutdown can tell which lanes were used and touch only those. shutdown stops the started lanes
 * in the fixed order of ordered.
 */
package com.talsatix.desktop.platform

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

object OcThreads {

    private class Lane(
        val name: String,
        val prio: Int,
        scheduled: Boolean = false,
        val threads: Int = 1,
    ) {
        /**
         * The thread count is checked first, so a lane with threads > 1 becomes a fixed pool even
         * if scheduled is true.
         */
        val lazyExec: Lazy<ExecutorService> = lazy {
            val seq = AtomicInteger()
            val factory = ThreadFactory { r ->
                Thread(r, if (threads == 1) name else "$name-${seq.incrementAndGet()}").apply {
                    // Daemon threads do not keep the JVM alive at exit.
                    isDaemon = true
                    priority = prio
                }
            }
            when {
                threads > 1 -> Executors.newFixedThreadPool(threads, factory)
                scheduled -> Executors.newSingleThreadScheduledExecutor(factory)
                else -> Executors.newSingleThreadExecutor(factory)
            }
        }
    }

    private val authLane = Lane("oc-auth", Thread.NORM_PRIORITY)

    private val storeLane = Lane("oc-store", Thread.NORM_PRIORITY)

    private val syncLane = Lane("oc-sync", Thread.NORM_PRIORITY, scheduled = true)

    const val NET_THREADS = 4

    private val netLane = Lane("oc-net", Thread.NORM_PRIORITY, threads = NET_THREADS)

    private val signinLane = Lane("oc-signin", Thread.NORM_PRIORITY)

    private val engineLane = Lane("oc-engine", Thread.MIN_PRIORITY)

    private val audioLane = Lane("oc-audio", Thread.MAX_PRIORITY)

    private val transcribeLane = Lane("oc-transcribe", Thread.MIN_PRIORITY)

    private val recordLane = Lane("oc-record", Thread.NORM_PRIORITY, scheduled = true)

    val auth: ExecutorService get() = authLane.lazyExec.value

    val store: ExecutorService get() = storeLane.lazyExec.value

    /**
     * The cast holds because syncLane is built single-threaded with scheduled = true.
     */
    val sync: ScheduledExecutorService get() = syncLane.lazyExec.value as ScheduledExecutorService

    val net: ExecutorService get() = netLane.lazyExec.value

    val signin: ExecutorService get() = signinLane.lazyExec.value

    val engine: ExecutorService get() = engineLane.lazyExec.value

    val record: ScheduledExecutorService get() = recordLane.lazyExec.value as ScheduledExecutorService

    val audio: ExecutorService get() = audioLane.lazyExec.value

    val transcribe: ExecutorService get() = transcribeLane.lazyExec.value

    /**
     * Tasks are always queued onto the Swing event thread and never run inline, even when the
     * caller is already on that thread.
     */
    val main: Executor = Executor { SwingUtilities.invokeLater(it) }

    private val ordered: List<Lane> = listOf(
        authLane, signinLane, storeLane, netLane, syncLane, engineLane, recordLane, transcribeLane, audioLane,
    )

    /**
     * Reports only lanes already in use and does not create any others.
     */
    fun created(): List<String> = ordered.filter { it.lazyExec.isInitialized() }.map { it.name }

    /** Runs [task] on the sync lane after [delayMs]; no handle is kept, so it cannot be cancelled. */
    fun schedule(delayMs: Long, task: () -> Unit) {
        sync.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
    }

    fun isMainThread(): Boolean = SwingUtilities.isEventDispatchThread()

    fun assertNotMain() {
        // Throws IllegalStateException when called on the Swing event thread.
        check(!isMainThread()) { "must not run on the UI thread" }
    }

    fun shutdown() {
        // Each started lane gets up to two seconds to finish its queued work. After that it is
        // forced with shutdownNow, which interrupts running tasks.
        ordered.forEach { lane ->
            if (lane.lazyExec.isInitialized()) {
                val e = lane.lazyExec.value
                e.shutdown()
                runCatching { e.awaitTermination(2, TimeUnit.SECONDS) }
                if (!e.isTerminated) e.shutdownNow()
            }
        }
    }
}
