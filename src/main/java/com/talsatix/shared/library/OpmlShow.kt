package com.talsatix.shared.library

/** One show of an OPML file: its title, its site page and, when known, its feed. */
data class OpmlShow(val title: String, val pageUrl: String, val feedUrl: String? = null)
