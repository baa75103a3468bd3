/*
 * Checks three inputs to background transcription: the verdict that gates a run, the power reading
 * taken from a directory of supply folders, and the idle time read from session D-Bus services.
 * The verdict test feeds every condition through a lambda, so one input can be flipped at a time
 * and the order in which conditions are checked becomes visible. The power test builds supply
 * folders in a temp dir and rewrites them between calls. The idle test exports the idle interfaces
 * one at a time on a private bus to show which one is preferred.
 */
package com.talsatix.desktop.transcribe

import com.talsatix.desktop.PrivateBus
import com.talsatix.desktop.transcribe.idle.dbus.MutterIdleMonitor
import com.talsatix.desktop.transcribe.idle.dbus.SessionIdle
import com.talsatix.desktop.transcribe.idle.dbus.SessionSaver
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.UInt64

class RunPolicyTest {
    @Test
    fun theFirstFailingConditionDecidesInOrder() {
        // Defaults the switch, the model and AC power to passing values and playback to off, so
        // each assertion sets only the inputs it is about.
        fun verdict(on: Boolean = true, model: Boolean = true, ac: Boolean? = true, idle: Long? = 200_000, playing: Boolean = false) =
            RunPolicy({ on }, { model }, { ac }, { idle }, { playing }).verdict()
        // Every condition fails here, yet the answer is OFF, so the switch is checked before
        // anything else.
        assertEquals(Verdict.OFF, verdict(on = false, model = false, ac = false, idle = 0))
        // A missing model outranks unknown power (ac = null).
        assertEquals(Verdict.NO_MODEL, verdict(model = false, ac = null))
        // A null AC reading is reported as its own verdict, ahead of the zero idle time and apart
        // from ON_BATTERY.
        assertEquals(Verdict.NO_POWER_INFO, verdict(ac = null, idle = 0))
        assertEquals(Verdict.ON_BATTERY, verdict(ac = false, idle = 0))
        // The idle threshold is inclusive: one millisecond short is BUSY, while exactly
        // IDLE_NEEDED_MS runs even with playback on, so an idle reading overrides playback.
        assertEquals(Verdict.BUSY, verdict(idle = RunPolicy.IDLE_NEEDED_MS - 1))
        assertEquals(Verdict.RUN, verdict(idle = RunPolicy.IDLE_NEEDED_MS, playing = true))
        // Without an idle reading, playback decides.
        assertEquals(Verdict.BUSY, verdict(idle = null, playing = true))
        // With no idle reading and nothing playing, the policy lets the run go ahead.
        assertEquals(Verdict.RUN, verdict(idle = null))
    }

    @Test
    fun sysfsCountsChargersBatteriesAndIgnoresDevices() {
        val root = createTempDirectory("power")
        // Writes each key as a file holding its value plus a newline. Calling it again for the
        // same folder adds or overwrites single files.
        fun supply(name: String, vararg kv: Pair<String, String>) {
            Files.createDirectories(root.resolve(name))
            for ((k, v) in kv) Files.writeString(root.resolve(name).resolve(k), v + "\n")
        }
        val power = SysfsPower(root)
        // An empty supply directory counts as on AC.
        assertEquals(true, power.onAc()) // nothing listed
        supply("BAT0", "type" to "Battery", "status" to "Discharging")
        assertEquals(false, power.onAc())
        // A battery whose scope is Device is ignored, so its Charging status does not count as
        // mains power.
        supply("hidpp", "type" to "Battery", "scope" to "Device", "status" to "Charging")
        supply("AC", "type" to "Mains", "online" to "0")
        assertEquals(false, power.onAc())
        // Rewriting only online turns the answer to true, even though BAT0 still says Discharging.
        supply("AC", "online" to "1")
        assertEquals(true, power.onAc())
        // A root that does not exist gives null (unknown), not true.
        assertNull(SysfsPower(root.resolve("none")).onAc())
        root.toFile().deleteRecursively()
    }

    @Test
    fun sessionIdleAsksMutterFirstThenTheScreenSaver() {
        PrivateBus().use { bus ->
            val idle = SessionIdle(bus.address)
            // Nothing has been exported on the bus yet, so there is no idle time.
            assertNull(idle.idleMs())
            assertNull(SessionIdle(null).idleMs())
            // withShared(false) gives this host a connection of its own for exporting the
            // services.
            DBusConnectionBuilder.forAddress(bus.address).withShared(false).build().use { host ->
                host.requestBusName("org.freedesktop.ScreenSaver")
                host.exportObject(object : SessionSaver {
                    override fun GetSessionIdleTime() = UInt32(5_000)
                    override fun getObjectPath() = "/org/freedesktop/ScreenSaver"
                })
                // The screen saver's UInt32 value comes back as a Long of milliseconds.
                assertEquals(5_000L, idle.idleMs())
                host.requestBusName("org.gnome.Mutter.IdleMonitor")
                host.exportObject(object : MutterIdleMonitor {
                    override fun GetIdletime() = UInt64(240_000)
                    override fun getObjectPath() = "/org/gnome/Mutter/IdleMonitor/Core"
                })
                // Once both services exist, the Mutter value wins, which shows it is asked first.
                assertEquals(240_000L, idle.idleMs())
            }
        }
    }
}
