package com.talsatix.desktop

/** Wall clock for the video resolver. */
internal object VideoResolverClock : () -> Long {
    /**
     * Epoch milliseconds; can jump whenever the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
