package com.talsatix.desktop

/** Wall clock for the song-art cache. */
internal object SongArtCacheClock : () -> Long {
    /**
     * Epoch milliseconds; can jump whenever the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
