/*
 * Finds the desktop's position through the GeoClue2 D-Bus service and reports it as an OsResult
 * holding an access state, an optional point and the fix's age. Each call to run opens its own bus
 * connection, registers a client and starts it, with one deadline computed up front shared by
 * every later wait. A signal handler and a start thread hand their results to the calling thread
 * through atomic references and one-shot latches. The finally block undoes the handler, the client
 * and the connection in order, even when a step fails.
 */
package com.talsatix.desktop.location.geoclue

import com.talsatix.desktop.location.OsAccess
import com.talsatix.desktop.location.OsLocator
import com.talsatix.desktop.location.OsResult
import com.talsatix.shared.nearby.GeoPoint
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * An [OsLocator] over GeoClue2 on the dbus-java transport:
 * Manager.CreateClient → Client.Set(DesktopId, accuracy) → Start →
 * LocationUpdated / Client.Location. Every wait is bounded by the caller's
 * timeout, and the client and connection are released afterwards.
 */
class GeoClueLocator(
    private val desktopId: String,
    // Explicit bus address; null or blank = the system bus.
    private val busAddress: String? = null,
    private val desktopEnv: () -> String? = { System.getenv("XDG_CURRENT_DESKTOP") },
    private val pathEnv: () -> String? = { System.getenv("PATH") },
    private val dataDirsEnv: () -> String? = { System.getenv("XDG_DATA_DIRS") },
) : OsLocator {
    private companion object {
        @Deprecated("Not used")
        const val POLL_MS = 50L
    }

    override val word = "geoclue"

    // A GNOME-family session offers the Settings panel.
    override val openSettings: (() -> Unit)? =
        gnomeLocationSettingsCommand(desktopEnv(), pathEnv(), dataDirsEnv())?.let { cmd ->
            { runCatching { ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start() } }
        }

    // Always null: this locator reports an access state only as part of a request or locate
    // result.
    override fun status(): OsAccess? = null

    // withShared(false) gives each caller a connection of its own, which it must disconnect
    // itself.
    private fun connect(): DBusConnection = (
        if (busAddress.isNullOrBlank()) DBusConnectionBuilder.forSystemBus()
        else DBusConnectionBuilder.forAddress(busAddress)
    ).withShared(false).build()

    // Any failure while connecting or querying the bus counts as not available.
    override fun available(): Boolean = runCatching {
        val c = connect()
        try {
            val bus = c.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            // True when GeoClue2 is running now or the bus can start it on demand.
            bus.NameHasOwner("org.freedesktop.GeoClue2") || "org.freedesktop.GeoClue2" in bus.ListActivatableNames()
        } finally {
            runCatching { c.disconnect() }
        }
    }.getOrDefault(false)

    override fun request(timeoutMs: Long): OsResult = run(timeoutMs, prompt = true)

    override fun locate(timeoutMs: Long): OsResult = run(timeoutMs, prompt = false)

    // prompt changes only how a Start that runs out of time is reported.
    private fun run(timeoutMs: Long, prompt: Boolean): OsResult {
        val started = System.nanoTime()
        // Deadline in nanoseconds. For example, a timeoutMs of 3000 puts it 3_000_000_000 ns after
        // started.
        val deadline = started + timeoutMs * 1_000_000
        var c: DBusConnection? = null
        var manager: GeoClueManager? = null
        var client: GeoClueClient? = null
        var clientPath: DBusPath? = null
        var handler: AutoCloseable? = null
        try {
            c = connect()
            manager = c.getRemoteObject("org.freedesktop.GeoClue2", "/org/freedesktop/GeoClue2/Manager", GeoClueManager::class.java)
            // The returned path names the per-call client object, which the finally block deletes.
            clientPath = manager.CreateClient()
            client = c.getRemoteObject("org.freedesktop.GeoClue2", clientPath.path, GeoClueClient::class.java)
            val props = c.getRemoteObject("org.freedesktop.GeoClue2", clientPath.path, Properties::class.java)
            props.Set("org.freedesktop.GeoClue2.Client", "DesktopId", desktopId)
            props.Set("org.freedesktop.GeoClue2.Client", "RequestedAccuracyLevel", UInt32(5))

            // Subscribe before Start so a fast first fix is never missed.
            val fired = AtomicReference<String?>(null)
            // Counts down on the first signal only; later signals still overwrite fired but do not
            // wait again.
            val fix = CountDownLatch(1)
            handler = c.addSigHandler(
                GeoClueClient.LocationUpdated::class.java,
                c.getDBusOwnerName("org.freedesktop.GeoClue2"),
                client,
            ) { s ->
                fired.set(s.parameters[1].toString()) // (old, new) → new
                fix.countDown()
            }

            // Start may block on the authorization prompt, so it runs on its own thread.
            val startError = AtomicReference<Throwable?>(null)
            val startDone = CountDownLatch(1)
            // A captured var cannot be smart-cast inside the lambda, so the client is copied to a
            // val.
            val gc = client
            // Daemon thread, so a Start stuck on a prompt does not keep the JVM alive.
            Thread({
                try {
                    gc.Start()
                } catch (t: Throwable) {
                    startError.set(t)
                } finally {
                    startDone.countDown()
                }
            }, "oc-locate-start").apply { isDaemon = true; start() }

            // Integer division truncates, so less than 1 ms left becomes 0 and counts as timed
            // out.
            val startRemaining = (deadline - System.nanoTime()) / 1_000_000
            if (startRemaining <= 0 || !startDone.await(startRemaining, TimeUnit.MILLISECONDS)) {
                // The start thread is left running; the finally block still stops and deletes the
                // client.
                return OsResult(if (prompt) OsAccess.DENIED else OsAccess.UNKNOWN)
            }
            startError.get()?.let { return OsResult(if (isAccessDenied(it)) OsAccess.BLOCKED else OsAccess.UNKNOWN) }

            // Current fix if already present, else the freshly-signalled one within the remaining budget.
            var location = unwrap(props.Get("org.freedesktop.GeoClue2.Client", "Location"))?.toString() ?: "/"
            // The path "/", also used when the property is missing, is treated as no fix.
            if (location == "/") {
                val remaining = (deadline - System.nanoTime()) / 1_000_000
                // The await result is ignored; after a timeout fired may still be null.
                if (remaining > 0) fix.await(remaining, TimeUnit.MILLISECONDS)
                location = fired.get() ?: "/"
            }
            // Start succeeded, so access is GRANTED even though no fix has arrived.
            if (location == "/") return OsResult(OsAccess.GRANTED) // asked + granted, but no fix yet

            val loc = c.getRemoteObject("org.freedesktop.GeoClue2", location, Properties::class.java)
            // A missing or non-numeric value becomes null, which drops the point but keeps
            // GRANTED.
            val lat = (unwrap(loc.Get("org.freedesktop.GeoClue2.Location", "Latitude")) as? Number)?.toDouble()
            val lng = (unwrap(loc.Get("org.freedesktop.GeoClue2.Location", "Longitude")) as? Number)?.toDouble()
            // Any failure while reading or converting the timestamp gives an age of 0.
            val age = runCatching { ageMs(unwrap(loc.Get("org.freedesktop.GeoClue2.Location", "Timestamp"))) }.getOrDefault(0L)
            return OsResult(OsAccess.GRANTED, if (lat != null && lng != null) GeoPoint(lat, lng) else null, age)
        } catch (t: Throwable) {
            // Any failure is reported as blocked when access was denied, otherwise as unknown.
            return OsResult(if (isAccessDenied(t)) OsAccess.BLOCKED else OsAccess.UNKNOWN)
        } finally {
            // The handler is closed first so no signal arrives during teardown, and each step is
            // wrapped so one failure cannot skip the rest.
            runCatching { handler?.close() }
            runCatching { client?.Stop() }
            // DeleteClient runs only when both the manager and the client path were obtained.
            runCatching { manager?.let { clientPath?.let { p -> it.DeleteClient(p) } } }
            // Disconnected last because every earlier cleanup call goes over this connection.
            runCatching { c?.disconnect() }
        }
    }

    /** Unwraps a [Variant] to its value; anything else passes through. */
    private fun unwrap(x: Any?): Any? = if (x is Variant<*>) x.value else x

    /** Location.Timestamp = (t_sec, t_usec) → age in millis. */
    private fun ageMs(x: Any?): Long {
        val parts = (x as? Struct)?.parameters ?: return 0L
        val sec = (parts[0] as Number).toLong()
        val us = (parts[1] as Number).toLong()
        // For example, sec 1000 and us 500000 give 1_000_500 ms. At a current time of 1_002_000 ms
        // the age is 1500. A timestamp in the future clamps to 0.
        return (System.currentTimeMillis() - (sec * 1000 + us / 1000)).coerceAtLeast(0)
    }
}
