package com.talsatix.desktop.record

import androidx.compose.runtime.internal.StabilityInferred

/**
 * One marker of a recording. [text] and [gapMs] may be null.
 */
@StabilityInferred(parameters = 1)
internal data class MarkerRow(
    val recordingId: String,
    val atMs: Long,
    val kind: MarkerKind,
    val text: String?,
    val gapMs: Long?,
)
