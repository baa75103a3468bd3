/*
 * Runs the desktop location source against a stub GeoClue service on a private system bus, fed
 * from a static file. The test launches one source and waits for its first change notice, then
 * checks permission, availability and a fix. A second source built with an empty desktop id asks
 * for permission and has to be reported as blocked, not granted.
 */
package com.talsatix.desktop.location

import com.talsatix.app.direct
import com.talsatix.app.nearby.FixSource
import com.talsatix.desktop.PrivateBus
import com.talsatix.desktop.awaitTrue
import com.talsatix.shared.nearby.GeoPoint
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopLocationSourceTest {
    /**
     * Builds a Linux source for the given desktop id; both logging callbacks are ignored.
     */
    private fun source(desktopId: String) =
        DesktopLocationSource(osLocatorFor("Linux", desktopId) { _, _ -> }, { "on" }, Executors.newSingleThreadExecutor(), direct, System::currentTimeMillis) { _, _ -> }

    @Test
    fun theGeoClueFixReachesNearby() = PrivateBus.system().use { bus ->
        val file = Files.createTempFile("geolocation", "").also { Files.writeString(it, "# Lisbon\n38.72\n-9.14\n50\n100\n") }
        bus.start("stubs/geoclue.py", env = mapOf("GEOCLUE_STATIC_FILE" to file.toString()), ready = true)

        val location = source("talsatix")
        val changes = AtomicInteger()
        location.onChange = { changes.incrementAndGet() }
        location.launch()
        // Launch reports through onChange, so waiting for exactly one change means the state has
        // been read before the checks run.
        awaitTrue { changes.get() == 1 }
        assertTrue(location.hasPermission())
        assertTrue(location.availableState)
        val fix = CompletableFuture<Pair<GeoPoint?, FixSource>>()
        location.fix(5_000) { p, s -> fix.complete(p to s) }
        // The fix comes back as the last known point, tagged LAST; the 10 s bound only keeps a
        // hung test from waiting forever.
        assertEquals(GeoPoint(38.72, -9.14) to FixSource.LAST, fix.get(10, TimeUnit.SECONDS))

        // GeoClue refuses a client that does not name its desktop file: the ask reports it blocked.
        val asked = CompletableFuture<Pair<Boolean, Boolean>>()
        // The callback gives (granted, blocked), and the expected result is (false, true).
        source("").request { granted, blocked -> asked.complete(granted to blocked) }
        assertEquals(false to true, asked.get(10, TimeUnit.SECONDS))
    }
}
