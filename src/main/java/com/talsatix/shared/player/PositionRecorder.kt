package com.talsatix.shared.player

/**
 * Keeps listening positions: every edge the core reports is saved through [save] (with
 * `completed` for a natural end), except ticks while no sound plays and a repeat of the last
 * saved reading.
 */
class PositionRecorder(private val save: (reading: Reading, completed: Boolean) -> Unit) {
    private var playing = false
    private var last: Pair<Reading, Boolean>? = null

    fun onIsPlaying(on: Boolean) {
        playing = on
    }

    fun edge(edge: PositionEdge, reading: Reading?, naturalEnd: Boolean) {
        if (reading == null) return
        if (edge == PositionEdge.TICK && !playing) return
        val next = reading to naturalEnd
        if (next == last) return
        last = next
        save(reading, naturalEnd)
    }
}
