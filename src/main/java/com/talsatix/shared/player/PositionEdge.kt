package com.talsatix.shared.player

/** When the core hands a position to [PlayerHooks.positionEdge]. */
enum class PositionEdge {
    /** Every few seconds while audio plays. */
    TICK,
    PAUSE,
    SEEK,

    /** The item is left for another one. */
    SWITCH,

    /** The item played to its end. */
    END,
    STOP,
}

/** One position of [item], as it is saved. */
data class Reading(val item: PlayableItem, val positionMs: Long, val durationMs: Long?)
