package com.talsatix.shared.player

import com.talsatix.shared.store.RecordKind

/** The library record a player item stands for: the record [id] under its [parentId] (the show). */
data class PlayRef(
    val kind: RecordKind,
    val id: String,
    val parentId: String,
    val podcastSlug: String? = null,
    val episodeSlug: String? = null,
)
