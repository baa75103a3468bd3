package com.talsatix.desktop

/** Wall clock for direct song-art lookups. */
internal object SongArtDirectClock : () -> Long {
    /**
     * Epoch milliseconds; can jump whenever the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
