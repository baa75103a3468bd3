package com.talsatix.shared.catalog

/** The cover image of an item from its [artwork] address; null when it has none. */
fun bookCoverUrl(artwork: String?): String? = artwork?.trim()?.takeIf { it.isNotEmpty() }
