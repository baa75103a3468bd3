package com.talsatix.shared.transcript

/** One line of a transcript from [startMs]; [endMs] null = until the next line. */
data class TranscriptLine(val startMs: Long, val endMs: Long?, val text: String)
