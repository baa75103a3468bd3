package com.talsatix.desktop.media

/** The OS-transport playback tri-state. */
enum class OsPlayback { PLAYING, PAUSED, STOPPED }
