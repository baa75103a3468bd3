/*
 * Enables autostart on Linux into a temp config folder, checks the desktop entry it writes, then
 * disables it; on another OS, enable returns false.
 */
package com.talsatix.desktop.platform

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AutostartTest {
    @Test
    fun theXdgEntryIsWrittenAndRemoved() {
        val config = Files.createTempDirectory("config")
        val autostart = Autostart("Linux", config, "/opt/Talsa Tix/bin/talsatix")
        assertTrue(autostart.enable())
        val entry = Files.readString(config.resolve("autostart/talsatix.desktop"))
        // The Exec path is quoted because it contains a space.
        assertContains(entry, "Exec=\"/opt/Talsa Tix/bin/talsatix\"\n")
        assertContains(entry, "Type=Application\n")
        assertTrue(autostart.enabled())
        assertTrue(autostart.disable())
        assertFalse(autostart.enabled())
        // Elsewhere there is no entry to write.
        assertFalse(Autostart("Windows 11", config).enable())
    }
}
