package com.talsatix.desktop.audio.out

/**
 * PCM sink. [write] may block while the device is full, which gives the producer
 * back-pressure. Implementations are swappable per output device.
 */
interface AudioOut {
    /** Open the output and start it. Returns the resolved device name. */
    fun open(): String
    /** Interleaved stereo at [Pcm.RATE]; blocks while the device is full (back-pressure). */
    fun write(pcm: FloatArray, frames: Int)
    /**
     * A paused sink holds blocked writes until resume, flush or close.
     */
    fun pause()
    fun resume()
    /** Discard queued audio and bump the write epoch so blocked writes wake. */
    fun flush()
    fun close()
    /** Frames played so far. */
    val framesPlayed: Long
    val underruns: Int
    /**
     * Output buffer depth in frames; zero where there is no buffer.
     */
    val latencyFrames: Int
    val isPaused: Boolean get() = false
}
