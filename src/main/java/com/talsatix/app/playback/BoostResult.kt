package com.talsatix.app.playback

/** The outcome of switching voice boost. */
enum class BoostResult { OFF, ON, UNAVAILABLE }
