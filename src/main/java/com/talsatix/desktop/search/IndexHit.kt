package com.talsatix.desktop.search

/**
 * One search result. [kind] discriminates the three result kinds (show, episode, cue), and
 * the fields a given kind does not carry are null.
 */
data class IndexHit(
    val kind: Kind,
    val podcastSlug: String,
    val episodeSlug: String,
    val startMs: Long?,
    val title: String,
    val show: String?,
    val snippet: String,
    val meta: EpisodeMeta?,
) {
    /**
     * Each kind leaves different nullable fields unset, so readers should check the kind first.
     */
    enum class Kind { SHOW, EPISODE, CUE }
}
