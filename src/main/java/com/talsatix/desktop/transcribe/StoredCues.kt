package com.talsatix.desktop.transcribe

/** One episode's transcript as it is stored. */
class StoredCues(
    val episodeId: String,
    val podcastSlug: String,
    val episodeSlug: String,
    val language: Long,
    val model: String,
    val nextMs: Long,
    val done: Boolean,
    val generatedAtMs: Long,
    val cues: List<StoredCue>,
)
