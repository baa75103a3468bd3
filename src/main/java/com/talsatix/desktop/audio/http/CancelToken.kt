package com.talsatix.desktop.audio.http

import java.io.Closeable
import java.io.IOException

/**
 * Lets another thread cancel an in-flight network operation: closing the target
 * unblocks any blocked read/write on it.
 */
class CancelToken {
    /**
     * Volatile so check() on another thread sees a cancel without taking the lock.
     */
    @Volatile var cancelled = false
        private set
    private val lock = Any()
    private var target: Closeable? = null

    /**
     * If already cancelled, c is closed and false is returned, so a resource opened while
     * cancelling is never left open. The close happens outside the lock.
     */
    fun attach(c: Closeable): Boolean {
        synchronized(lock) {
            if (!cancelled) {
                target = c
                return true
            }
        }
        c.quiet()
        return false
    }

    /**
     * Clears only if c is still the target, so a stale detach cannot drop a newer attachment.
     */
    fun detach(c: Closeable) = synchronized(lock) { if (target === c) target = null }

    /** Idempotent; closes the attached resource so blocked IO throws promptly. */
    fun cancel() {
        // The target is taken and cleared under the lock and closed outside it. A second cancel()
        // finds nothing to close.
        val t = synchronized(lock) {
            cancelled = true
            val x = target
            target = null
            x
        }
        t?.quiet()
    }

    /** Call between steps so a non-IO gap can't outlive cancel(). */
    @Throws(CancelledException::class)
    fun check() {
        if (cancelled) throw CancelledException()
    }

    private fun Closeable.quiet() {
        try {
            close()
        } catch (_: IOException) {
            // swallowed: this is a teardown path
        }
    }
}
