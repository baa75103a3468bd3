package com.talsatix.shared.surf

/** Why Surf moves on to the next card without playing the current one. */
enum class WarmSkip { OFFLINE }
