package com.talsatix.app.playback

/** Which advanced sound effects this device can apply. */
data class AdvancedCaps(val evenVolume: Boolean, val clearVoice: Boolean, val mono: Boolean)
