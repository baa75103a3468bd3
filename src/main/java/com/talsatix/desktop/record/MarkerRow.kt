/*
 * One marker in a recording at atMs; text and gapMs may be null.
 */
package com.talsatix.desktop.record


data class MarkerRow(
    val recordingId: String,
    val atMs: Long,
    val kind: MarkerKind,
    val text: String?,
    val gapMs: Long?,
)
