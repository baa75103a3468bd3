package com.talsatix.shared.player

/** Whole minutes still to play, rounded up; null when the position counts as finished ([FINISHED_MARGIN_MS]). */
fun minutesLeft(positionMs: Long, durationMs: Long): Int? {
    val left = durationMs - positionMs.coerceAtLeast(0L)
    if (durationMs <= 0 || left <= FINISHED_MARGIN_MS) return null
    return ((left + 59_999) / 60_000).toInt()
}
