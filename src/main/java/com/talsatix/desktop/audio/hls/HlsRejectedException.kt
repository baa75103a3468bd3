package com.talsatix.desktop.audio.hls

import java.io.IOException

/** The playlist/stream cannot be played by this app. */
class HlsRejectedException(reason: String) : IOException("hls rejected: $reason")
