/*
 * Checks that SyncRunner is started by the three triggers: the window lifecycle,
 * DesktopNetworkWatch and store changes. A fake SyncTransport counts exchanges, notes when the
 * last one ran and answers with the status held in `status`. The watch polls a fingerprint
 * supplied by the test every 20 ms on the same scheduled executor the runner's loop uses, and the
 * lifecycle starts or stops the watch when the window is shown or hidden. A burst of store changes
 * must give one run only after the debounce, and a 401 must ask for a session refresh.
 */
package com.talsatix.desktop.session

import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.store.DesktopStore
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.ExecutorSyncLoop
import com.talsatix.shared.sync.JsonSyncDecoder
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncEngine
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncRunner
import com.talsatix.shared.sync.SyncTransport
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The window lifecycle, the network watch and store changes drive the sync runner. */
class SessionTriggersTest {
    @TempDir lateinit var tmp: Path

    @Test
    fun lifecycleNetworkAndStoreTriggersRunTheSync() {
        val exec = Executors.newSingleThreadScheduledExecutor()
        val store = DesktopStore.open(AppDirs(tmp, tmp, tmp), SystemStoreClock, Random(1)).store
        val runs = AtomicInteger()
        val ranAt = AtomicLong()
        val status = AtomicInteger(200)
        // Every exchange counts a run, stores its time and answers with an empty change list under
        // the current status.
        val transport = object : SyncTransport {
            override fun exchange(request: SyncRequest): SyncAnswer {
                ranAt.set(System.nanoTime())
                runs.incrementAndGet()
                return SyncAnswer.Http(status.get(), """{"cursor":"1","changes":[]}""", null)
            }
        }
        val refreshed = AtomicInteger()
        // The lambda after the engine factory counts refreshes, which a 401 answer triggers.
        val runner = SyncRunner(
            ExecutorSyncLoop(exec), SystemStoreClock, { AccountId("a") },
            { SyncEngine(store, it, transport, JsonSyncDecoder, SystemStoreClock, Random(1), null) },
            { refreshed.incrementAndGet() }, {}, { _, _ -> }, {},
        )
        val fingerprint = AtomicInteger(1)
        val reads = AtomicInteger()
        // Polls the fingerprint every 20 ms and calls onNetworkChanged when it differs from the
        // last value read.
        val watch = DesktopNetworkWatch({ reads.incrementAndGet(); fingerprint.get() }, exec, periodMs = 20, onChanged = runner::onNetworkChanged)
        // Showing the window moves the runner to the foreground and starts the watch; hiding it
        // stops the watch.
        val lifecycle = DesktopLifecycle(SystemStoreClock::wallMs, runner::foreground, {}, { if (it) watch.start() else watch.stop() })

        lifecycle.shown()
        // More than one read shows the watch is polling after the first run.
        awaitTrue { runs.get() == 1 && reads.get() > 1 }
        fingerprint.set(2)
        awaitTrue { runs.get() == 2 }
        // Once hidden, the watch no longer polls, so the fingerprint change to 3 starts no run.
        lifecycle.hidden()
        fingerprint.set(3)
        Thread.sleep(200)
        assertEquals(2, runs.get())

        // A burst of store changes makes one run once they settle, a quiet spell after the last.
        var lastChange = 0L
        // Three changes 100 ms apart; each one postpones the run.
        repeat(3) { lastChange = System.nanoTime(); runner.onStoreChanged(); Thread.sleep(100) }
        awaitTrue { runs.get() == 3 }
        // The single run comes at least DEBOUNCE_MS after the last change, converted from ms to
        // ns.
        assertTrue(ranAt.get() - lastChange >= SyncRunner.DEBOUNCE_MS * 1_000_000, "ran before the changes settled")
        Thread.sleep(300)
        // Another 300 ms adds no run, so the burst produced exactly one.
        assertEquals(3, runs.get())

        // A refused token asks for a session refresh.
        status.set(401)
        runner.onNetworkChanged()
        awaitTrue { refreshed.get() == 1 }
        // Stops the executor shared by the watch and the runner's loop.
        exec.shutdownNow()
    }
}
