/*
 * Current wall-clock milliseconds, supplied as the clock for prefetch timing.
 */
package com.talsatix.desktop

object PrefetchClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
