package com.talsatix.shared.catalog

/** A podcast as the catalogue names it. */
data class CatalogPodcast(val id: String, val slug: String, val title: String, val image: String?)
