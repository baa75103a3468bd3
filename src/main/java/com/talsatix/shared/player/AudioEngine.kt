package com.talsatix.shared.player

/**
 * The audio engine the player drives. Each [open] starts a session under the caller's id; every
 * [EngineEvent] names the session it belongs to, so events of a replaced session can be ignored.
 */
interface AudioEngine {
    /** Receives the engine's events, on engine threads. */
    var listener: (EngineEvent) -> Unit

    /** Whether [setSpeed] can change the playback speed. */
    val speedCapable: Boolean

    /** Opens [url] as session [session], from [startMs]; [handover] lets a live session play on until the new one sounds. */
    fun open(session: Long, url: SafeMediaUrl, live: Boolean, startMs: Long, handover: Boolean)

    /** Pre-opens [url] for a likely next [open]; true when a warm open was started. */
    fun warm(url: SafeMediaUrl, live: Boolean): Boolean
    fun releaseWarm()
    fun pause()
    fun resume()

    /** Seeks the open session [session] to [ms]. */
    fun seek(session: Long, ms: Long)
    fun stop()

    /** The fade factor, 0..1, the player applies on top of the user's volume. */
    fun setVolume(v: Float)
    fun setSpeed(f: Float)

    /** Media position of the open session, in ms. */
    fun positionMs(): Long
}
