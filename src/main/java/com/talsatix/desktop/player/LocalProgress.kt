package com.talsatix.desktop.player

/** Playback progress of locally played recordings, in milliseconds. */
interface LocalProgress {
    /**
     * Called with the id after its "recording:" prefix is removed.
     */
    fun played(recordingId: String): Long

    fun save(recordingId: String, ms: Long)
}
