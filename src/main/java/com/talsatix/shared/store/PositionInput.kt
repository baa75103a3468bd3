package com.talsatix.shared.store

/** A listening position as it is written. */
data class PositionInput(
    val kind: RecordKind,
    val id: String,
    val positionMs: Long,
    val durationMs: Long?,
    val completed: Boolean,
)
