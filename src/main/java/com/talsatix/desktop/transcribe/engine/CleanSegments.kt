package com.talsatix.desktop.transcribe.engine

/**
 * Drop segments Whisper can "hallucinate" on near-silent audio (music/silence): a repeat of
 * the previous segment, and long runs with few distinct words (a model loop).
 */
internal fun cleanSegments(segments: List<Segment>): List<Segment> {
    // The duplicate check runs after lowercasing and stripping punctuation, so "Yes." followed by
    // "yes" counts as a repeat.
    val out = ArrayList<Segment>()
    var prevNorm = ""
    for (s in segments) {
        val norm = s.text.lowercase().filter { it.isLetterOrDigit() || it == ' ' }.trim()
        if (norm.isEmpty() || norm == prevNorm) continue
        prevNorm = norm
        val words = norm.split(' ').filter { it.isNotEmpty() }
        // Eight words with two distinct gives 2 × 3 = 6 < 8, so the segment is dropped; three
        // distinct gives 9, so it is kept.
        if (words.size >= 8 && words.toSet().size * 3 < words.size) continue // repetition loop
        out.add(s)
    }
    return out
}
