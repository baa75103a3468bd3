/*
 * Prepares an owner-only subdirectory of the cache directory for native library extraction and
 * publishes its absolute path through the two system properties that SQLite and JNA read.
 */
package com.talsatix.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

object NativeDirs {

    const val SQLITE_PROPERTY = "org.sqlite.tmpdir"

    const val JNA_PROPERTY = "jna.tmpdir"

    // Creates an owner-only directory for native library extraction and points SQLite and JNA at it.
    fun apply(dirs: AppDirs): Path {
        val dir = dirs.cache.resolve("native")
        // Any failure while probing the file system counts as non-POSIX, so the directory is then
        // created without permission attributes.
        val posix = runCatching {
            dir.fileSystem.supportedFileAttributeViews().contains("posix")
        }.getOrDefault(false)
        if (posix) {
            val perms = PosixFilePermissions.fromString("rwx------")
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(perms))
            }
            // The permissions are set again even when the directory already existed, so an older,
            // looser directory is tightened to owner-only.
            Files.setPosixFilePermissions(dir, perms)
        } else {
            Files.createDirectories(dir)
        }
        val abs = dir.toAbsolutePath().toString()
        System.setProperty(SQLITE_PROPERTY, abs)
        System.setProperty(JNA_PROPERTY, abs)
        return dir
    }
}
