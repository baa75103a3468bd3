package com.talsatix.desktop.transcribe.engine

/**
 * Outcome of the speech gate: the speech regions found in a file and their
 * total duration.
 */
class GateResult(
    /** In-speech intervals. */
    val regions: List<SpeechRegion>,
    /** Total in-speech duration in seconds. */
    val speechS: Double,
) {
    /** True when at least one second of speech was found. */
    val worthTranscribing: Boolean get() = speechS >= 1.0

    /** True iff (startS, endS) intersects any speech region. */
    fun overlaps(startS: Double, endS: Double): Boolean =
        regions.any { it.startS < endS && it.endS > startS }
}
