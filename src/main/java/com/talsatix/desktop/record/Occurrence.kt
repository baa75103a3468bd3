package com.talsatix.desktop.record

/** A concrete, absolute-time airing occurrence of a schedule. */
data class Occurrence(
    val scheduleId: String,
    val startMs: Long,   // padded start: capture begins here
    val endMs: Long,     // padded end: capture stops here
    val showStartMs: Long, // unpadded show start (naming/timestamp)
    val showEndMs: Long,   // unpadded show end
)
