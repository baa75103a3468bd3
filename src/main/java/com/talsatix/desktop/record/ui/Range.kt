package com.talsatix.desktop.record.ui

/**
 * The slot a recording occupies, with its edges in minutes.
 */
data class Range(val start: Int, val end: Int) {
    val length: Int get() = end - start

    /** The start thumb dragged or nudged; it can neither cross the end thumb nor pass midnight. */
    fun moveStart(to: Int): Range =
        Range(to.coerceIn(0, (end - 5).coerceAtMost(1435)), end)

    /** The end thumb dragged or nudged; a slot is at least five minutes. */
    fun moveEnd(to: Int): Range = Range(start, to.coerceIn(start + 5, 1800))

    /** Moves the whole slot: the bars keep their length through the clamps. */
    fun shiftBy(minutes: Int): Range {
        // The upper bound is floored at -start so coerceIn never gets a max below its min.
        // Example: 1430–1500 shifted by 30 moves only 5, to 1435–1505.
        val d = minutes.coerceIn(-start, (1435 - start).coerceAtMost(1800 - end).coerceAtLeast(-start))
        return Range(start + d, end + d)
    }
}
