package com.talsatix.desktop.audio.ffmpeg

/**
 * In-place mono mix of an interleaved stereo block: both channels of each frame are replaced
 * by their mean.
 */
fun downmixMono(buf: FloatArray, frames: Int) {
    // frames counts stereo pairs, so buf needs frames*2 samples; e.g. 0.2 and 0.6 both become 0.4.
    val end = frames * 2
    var i = 0
    while (i < end) {
        val m = (buf[i] + buf[i + 1]) * 0.5f
        buf[i] = m
        buf[i + 1] = m
        i += 2
    }
}
