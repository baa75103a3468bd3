package com.talsatix.shared.transcript

/** An episode's transcript: timed lines, where it came from, and whether it may be translated. */
data class Transcript(val lines: List<TranscriptLine>, val source: TranscriptSource, val translatable: Boolean)
