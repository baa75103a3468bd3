package com.talsatix.shared.station

/** What the caller knows of a station it opens, shown until the page arrives. */
data class StationHint(val name: String, val logo: String? = null)

/** Where opening a station has got to. */
enum class OpenPhase { LOOKING_UP, STARTING, FAILED }

/** A station being opened: its [slug] and what is known of it so far. */
data class Opening(val slug: String, val name: String?, val logo: String?)
