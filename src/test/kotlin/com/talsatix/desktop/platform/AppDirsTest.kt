/*
 * Checks how AppDirs resolves per-user Linux paths from XDG variables, the home folder and an
 * install variant, and that ensure creates owner-only folders. It also checks that InstanceLock
 * lets only one holder take a local folder at a time, and that the lock can be taken again after
 * close.
 */
package com.talsatix.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppDirsTest {
    private val home = "/home/u"

    @Test
    fun linuxDirsFollowXdgAndTheInstallVariant() {
        // XDG_CACHE_HOME is absolute, so it is used. XDG_STATE_HOME is the relative "rel", so
        // state falls back to ~/.local/state, as the logs path below shows.
        val d = AppDirs.resolve("Linux", mapOf("XDG_CACHE_HOME" to "/c", "XDG_STATE_HOME" to "rel"), home, variant = "beta")
        assertEquals(Path.of("/home/u/.local/share/talsatix-beta"), d.data)
        assertEquals(Path.of("/c/talsatix-beta"), d.cache)
        assertEquals(Path.of("/home/u/.local/state/talsatix-beta/logs"), d.logs)
        // auth sits under the data folder.
        assertEquals(Path.of("/home/u/.local/share/talsatix-beta/auth"), d.auth)
        // With variant "Beta" the data folder gets no suffix, while "beta" above adds one.
        assertEquals(Path.of("/home/u/.local/share/talsatix"), AppDirs.resolve("Linux", emptyMap(), home, "Beta").data)
    }

    @Test
    fun ensureMakesOwnerOnlyDirsAndASecondInstanceLockFails() {
        val root = createTempDirectory("appdirs")
        val dirs = AppDirs(root.resolve("data"), root.resolve("cache"), root.resolve("logs"))
        dirs.ensure()
        // rwx------ means only the owner can read, write or enter the folder.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dirs.data)))

        val first = assertNotNull(InstanceLock.tryAcquire(dirs.local))
        assertTrue(first.held)
        // A second acquire while the first lock is held returns null and does not wait.
        assertNull(InstanceLock.tryAcquire(dirs.local))
        first.close()
        // Once the first lock is closed, the lock can be taken again; use closes it at the end.
        InstanceLock.tryAcquire(dirs.local)!!.use { assertTrue(it.held) }
    }
}
