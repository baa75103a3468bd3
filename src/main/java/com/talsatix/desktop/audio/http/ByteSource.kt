package com.talsatix.desktop.audio.http

import java.io.IOException

/**
 * A consumer-agnostic pull byte source.
 */
interface ByteSource {
    /** Begin producing. */
    fun start()

    /**
     * Copies up to [len] bytes into [b] at [off], waiting at most [waitMs] for data.
     */
    fun read(b: ByteArray, off: Int, len: Int, waitMs: Long): Int

    /** Seek to an absolute logical offset; returns the new offset or <0. */
    @Throws(IOException::class)
    fun seek(offset: Long): Long

    /** Total size if known, else -1. */
    val size: Long

    /** True when parked at a segment boundary; false by default. */
    fun atBoundary(): Boolean = false

    /**
     * Counterpart of atBoundary; sources that never report a boundary can keep this no-op default.
     */
    fun passBoundary() {}

    /** Milliseconds to the first byte, -1 if not known. */
    val firstByteMs: Long get() = -1L

    /** True when the stream declared its end; false by default. */
    val declaredEnd: Boolean get() = false

    /**
     * In RoutedLiveSource, a read on a closed delegate surfaces as StreamClosedException.
     */
    fun close()

    /** Fault injection hook; no-op by default. */
    fun simulateDrop() {}
}
