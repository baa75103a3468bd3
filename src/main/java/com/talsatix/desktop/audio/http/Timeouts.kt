package com.talsatix.desktop.audio.http

/** Default timeouts: connect 8 s, read 8 s. */
data class Timeouts(
    val connectMs: Int = 8_000,
    /** read / idle */
    val readMs: Int = 8_000,
)
