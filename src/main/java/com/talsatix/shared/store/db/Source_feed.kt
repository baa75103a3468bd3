package com.talsatix.shared.store.db

/** A row of `source_feed`: a followed show's feed and when it is next due to be read. */
data class Source_feed(
    val account: String,
    val feed_url: String,
    val podcast_id: String,
    val next_due_at_ms: Long,
)
