package com.talsatix.shared.sources.radiobrowser

/** A station from the radio-browser directory, as it is remembered locally. */
data class RbStation(
    val uuid: String,
    val name: String,
    val url: String,
    val favicon: String? = null,
    val countryCode: String? = null,
    val tags: String? = null,
)
