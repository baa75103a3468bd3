package com.talsatix.desktop.transcribe

/** How long the user has been away, in ms. null = unknown ⇒ the playback signal decides. */
fun interface IdleSource {
    /**
     * RunPolicy compares this with idleNeededMs. null makes the playback signal decide.
     */
    fun idleMs(): Long?
}
