package com.talsatix.desktop

/** Wall clock for recovery. */
internal object RecoveryClock : () -> Long {
    /**
     * Epoch milliseconds; can jump whenever the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
