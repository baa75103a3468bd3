package com.talsatix.shared.video

/** The audio player as the video session sees it: paused while a video plays, resumed after. */
interface VideoAudio {
    val playing: Boolean

    fun pause()

    fun resume()
}
