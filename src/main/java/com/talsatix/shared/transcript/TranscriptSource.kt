package com.talsatix.shared.transcript

/** Who made a transcript: the publisher, or this device. */
enum class TranscriptSource { PUBLISHER, GENERATED }
