package com.talsatix.shared.show

/** A chapter of an episode, from [startMs]. */
data class EpisodeChapter(val startMs: Long, val title: String, val image: String?, val url: String?)
