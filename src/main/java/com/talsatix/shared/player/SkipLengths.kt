package com.talsatix.shared.player

/** How far the skip buttons jump, in seconds. */
data class SkipLengths(val backSeconds: Int = 15, val forwardSeconds: Int = 30)
