package com.talsatix.shared.sources

/** The outside sources the source policy can switch off. */
enum class Source { TITLE_RULES, SONG_ART, RADIO_BROWSER, CATALOG, FEEDS }
