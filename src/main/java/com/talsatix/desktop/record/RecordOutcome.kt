package com.talsatix.desktop.record

import java.nio.file.Path

/**
 * Result of a finished record task.
 */
class RecordOutcome(
    val reason: RecReason?,
    val refusal: RecordRefusal?,
    val bytes: Long,
    val durationMs: Long,
    val parts: List<Path>,
)
