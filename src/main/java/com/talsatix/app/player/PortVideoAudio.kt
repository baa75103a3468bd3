package com.talsatix.app.player

import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.video.VideoAudio

/** [VideoAudio] over the player: pause and resume are its play/pause toggle. */
class PortVideoAudio(private val playback: PlaybackPort) : VideoAudio {
    override val playing: Boolean get() = playback.now?.playing == true

    override fun pause() {
        if (playing) playback.toggle()
    }

    override fun resume() {
        if (!playing && playback.now != null) playback.toggle()
    }
}
