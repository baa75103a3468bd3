package com.talsatix.desktop.auth.net

/** Why the listener stopped. */
enum class LoopbackEnd { ACCEPTED, EXPIRED, INTERRUPTED, CLOSED }
