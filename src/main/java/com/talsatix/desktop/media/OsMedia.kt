package com.talsatix.desktop.media

/** OS Now-Playing / media-key integration. */
interface OsMedia {
    fun publish(s: OsMediaState)
    /**
     * NoOsMedia implements this as a no-op.
     */
    fun close()
}
