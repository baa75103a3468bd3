package com.talsatix.desktop

/** Wall clock for the radio browser. */
internal object RadioBrowserClock : () -> Long {
    /**
     * Epoch milliseconds; can jump whenever the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
