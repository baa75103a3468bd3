package com.talsatix.desktop.platform

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Cross-process OS advisory lock over the data directory, released by close
 * (or process death).
 */
class InstanceLock private constructor(
    private val channel: FileChannel,
    private val lock: FileLock?,
) : AutoCloseable {
    /** false when the lock could not be taken. */
    val held: Boolean get() = lock != null

    override fun close() {
        // Each step swallows its own error, so a failed release still lets the channel close.
        try { lock?.release() } catch (_: Throwable) {}
        try { channel.close() } catch (_: Throwable) {}
    }

    companion object {
        const val FILE = "instance.lock"

        /** null = the lock is already held elsewhere. An IO failure while
         *  locking degrades to held=false + log. */
        fun tryAcquire(dir: Path): InstanceLock? {
            val file = dir.resolve(FILE)
            val channel = FileChannel.open(
                file,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            )
            val lock = try {
                // tryLock returns null instead of blocking when another process holds the lock.
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                // The channel is closed so the refused attempt does not leave a second handle
                // open.
                channel.close()
                return null // this JVM already holds it
            } catch (_: IOException) {
                OcLog.line("OcInstance", "instance lock unavailable")
                // The channel stays open without a lock; held is false and close still closes the
                // channel.
                return InstanceLock(channel, null)
            }
            if (lock == null) {
                channel.close()
                return null // another process holds it
            }
            try {
                // This runs only after the lock is taken; where POSIX permissions are unsupported
                // the error is ignored.
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"))
            } catch (_: Throwable) { /* permissions are best effort */ }
            return InstanceLock(channel, lock)
        }
    }
}
