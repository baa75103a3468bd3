package com.talsatix.desktop.record

import java.nio.file.Path

/** A finished recording: its final file, the parts it was made from, and its measured facts. */
class FinalItem(
    val file: Path,
    val parts: List<Path>,
    val durationMs: Long,
    val codec: String,
    val bytes: Long,
    val chapters: Int,
)
