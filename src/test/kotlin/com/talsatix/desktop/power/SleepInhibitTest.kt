/*
 * Checks sleep inhibition through logind on a private system bus. With no logind present, hold
 * returns false and nothing fails. With a stub logind, hold registers a blocking sleep lock with
 * the given reason, and release removes it.
 */
package com.talsatix.desktop.power

import com.talsatix.desktop.PrivateBus
import com.talsatix.desktop.awaitTrue
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SleepInhibitTest {
    @Test
    fun aRecordingHoldsSleepUntilReleased() = PrivateBus.system().use { bus ->
        // No logind on the bus: no hold, and no error.
        assertFalse(sleepInhibitFor("Linux", {}).hold("Recording"))

        bus.start("stubs/logind.py", ready = true)
        // Lists the inhibitors the stub holds, which shows the lock appearing and going away.
        fun locks() = bus.call("--dest", "org.freedesktop.login1",
            "--object-path", "/org/freedesktop/login1", "--method", "org.freedesktop.login1.Manager.ListInhibitors")
        val inhibit = sleepInhibitFor("Linux", {})
        assertTrue(inhibit.hold("Recording Radio One"))
        // Each entry starts with what, who, why and mode, in the order logind lists inhibitors.
        assertContains(locks(), "('sleep', 'TalsaTix', 'Recording Radio One', 'block'")
        inhibit.release()
        awaitTrue { "[]" in locks() }
    }
}
