package com.talsatix.shared.player

/** The spectrum behind the ring visualiser: bar levels 0..1 while started. */
interface RingSpectrum {
    fun start()
    fun stop()

    /** Fills [dst] with the current bar levels; false when there is nothing to show. */
    fun read(dst: FloatArray, nowMs: Long): Boolean
}
