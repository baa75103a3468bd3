package com.talsatix.desktop.audio.out

/** The pipeline-wide PCM format: 48 kHz stereo interleaved float. */
object Pcm {
    const val RATE = 48_000
    /**
     * A frame holds CHANNELS samples, and write() takes frame counts.
     */
    const val CHANNELS = 2
}
