package com.talsatix.app.player

/** The player volume the UI shows and sets: [level] 0..1 and the mute state. */
interface VolumeControl {
    var level: Float
    val muted: Boolean

    fun toggleMute()
}
