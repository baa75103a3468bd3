package com.talsatix.shared.library

import com.talsatix.shared.store.RecordKind

/** One record of a library list: a followed show, a station and the like. */
data class LibraryRow(
    val id: String,
    val kind: RecordKind,
    val slug: String?,
    val title: String?,
    val artwork: String? = null,
)
