package com.talsatix.shared.player

import kotlin.random.Random

/** Back-off between reconnect attempts of a live stream; attempts count from 1. */
object LiveReconnect {
    private const val FIRST_MS = 1_000L
    private const val MAX_MS = 30_000L

    /** 1 s, 2 s, 4 s ... doubling up to 30 s. */
    fun baseDelayMs(attempt: Int): Long =
        (FIRST_MS shl (attempt - 1).coerceIn(0, 5)).coerceAtMost(MAX_MS)

    /** [baseDelayMs] plus up to a fifth more, so many clients do not retry in step. */
    fun delayMs(attempt: Int): Long {
        val base = baseDelayMs(attempt)
        return base + Random.nextLong(base / 5 + 1)
    }
}
