package com.talsatix.desktop.transcribe

import java.nio.file.Path

/** An episode together with its local audio file. */
class Candidate(
    val itemId: String,
    val episodeId: String,
    val podcastId: String,
    val podcastSlug: String,
    val episodeSlug: String,
    val showTitle: String,
    val title: String,
    val image: String?,
    val audioUrl: String,
    val file: Path,
    val durationS: Double?,
    val addedAtMs: Long,
)
