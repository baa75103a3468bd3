/*
 * Flags for optional filter stages; any says whether one is on.
 */
package com.talsatix.desktop.audio.ffmpeg

data class SoundChain(
    val boost: Boolean = false,
    val even: Boolean = false,
    val clear: Boolean = false,
) {
    val any get() = boost || even || clear
}
