package com.talsatix.app.player

/** The sheets the player opens over Now Playing. */
enum class PlayerSheet { QUEUE, CHAPTERS, SLEEP, OPTIONS }
