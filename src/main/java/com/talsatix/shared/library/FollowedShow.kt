package com.talsatix.shared.library

/** A followed show as the search index keeps it; [feedUrl] is set for a personal feed. */
data class FollowedShow(val id: String, val slug: String?, val title: String, val feedUrl: String? = null)
