package com.talsatix.desktop

/** Wall clock for the location service. */
internal object LocationClock : () -> Long {
    /**
     * Epoch milliseconds; can jump whenever the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
