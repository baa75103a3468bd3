package com.talsatix.desktop.transcribe

/** A timed line as it is stored. */
class StoredCue(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
