package com.talsatix.desktop.transcribe

/**
 * Whether transcription runs, or why it does not.
 */
enum class Verdict { RUN, OFF, NO_MODEL, NO_POWER_INFO, ON_BATTERY, BUSY }
