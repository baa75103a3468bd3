package com.talsatix.shared.catalog

/** An episode as the catalogue names it; [publishedAtMs] null = undated. */
data class CatalogEpisode(
    val id: String,
    val slug: String,
    val title: String,
    val audioUrl: String?,
    val image: String?,
    val durationSeconds: Long?,
    val publishedAtMs: Long? = null,
)
