package com.talsatix.desktop.session

import com.talsatix.shared.store.StoreClock

/** The JVM system clock the stores read time from. */
object SystemStoreClock : StoreClock {
    /**
     * Wall-clock time; it can jump when the system clock is changed.
     */
    override fun wallMs(): Long = System.currentTimeMillis()

    /**
     * Only differences count, since the origin is arbitrary. Integer division truncates: 2_999_999
     * ns gives 2 ms.
     */
    fun monotonicMs(): Long = System.nanoTime() / 1_000_000L
}
