/*
 * Reads a local file opened read-only, with a volatile closed flag that makes reads and seeks
 * after close() throw StreamClosedException.
 */
package com.talsatix.desktop.audio.http

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Path

// === ByteSource over a local file ===

/**
 * A [ByteSource] over a local file, read through a [RandomAccessFile].
 * [seek] works anywhere within the file's size.
 */
class FileByteSource(path: Path) : ByteSource {
    private val file = RandomAccessFile(path.toFile(), "r")
    /**
     * Read once at construction, so later growth of the file is not seen by seek.
     */
    override val size: Long = file.length()
    override val firstByteMs: Long get() = super.firstByteMs
    override val declaredEnd: Boolean get() = super.declaredEnd

    @Volatile private var closed = false

    override fun start() {}

    override fun read(b: ByteArray, off: Int, len: Int, waitMs: Long): Int {
        if (closed) throw StreamClosedException()
        return try {
            file.read(b, off, len)
        } catch (e: IOException) {
            // An IOException caused by a concurrent close() surfaces as StreamClosedException.
            if (closed) throw StreamClosedException() else throw e
        }
    }

    @Throws(IOException::class)
    override fun seek(offset: Long): Long {
        if (closed) throw StreamClosedException()
        // An offset equal to size is accepted, placing the next read at end of file.
        if (offset < 0 || offset > size) return -1L
        file.seek(offset)
        return offset
    }

    override fun simulateDrop() { super.simulateDrop() }
    override fun close() {
        closed = true
        // The closed flag is already set, so close errors are swallowed.
        try { file.close() } catch (_: IOException) {}
    }

    override fun atBoundary(): Boolean = super.atBoundary()
    override fun passBoundary() { super.passBoundary() }
}
