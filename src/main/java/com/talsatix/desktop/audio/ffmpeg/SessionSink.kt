package com.talsatix.desktop.audio.ffmpeg

import com.talsatix.shared.player.StreamErrorFacts
import com.talsatix.shared.player.TitleSource

/**
 * The events a playback session reports back to its owner.
 */
interface SessionSink {
    /** Open succeeded: the stream's duration (if known) and whether it can seek. */
    fun opened(durationMs: Long?, seekable: Boolean)
    /** Audio is playing (again). */
    fun playing()
    fun buffering()
    /** Stream metadata title; [raw] is the unparsed value. */
    fun title(artist: String?, title: String?, raw: String?, source: TitleSource)
    /**
     * The seek finished at positionMs milliseconds.
     */
    fun seeked(positionMs: Long)
    /**
     * The stream failed; facts describe the error.
     */
    fun failed(facts: StreamErrorFacts)
    /** A finite stream played to its end. */
    fun ended()
    /** Called before the first audio write. */
    fun beforeFirstWrite()
}
