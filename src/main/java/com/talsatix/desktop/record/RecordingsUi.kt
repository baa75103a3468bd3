/*
 * Immutable snapshot of recordings in four row lists, with used bytes measured against a byte cap.
 */
package com.talsatix.desktop.record

data class RecordingsUi(
    val now: List<RecordingRow>,
    val upcoming: List<UpcomingRow>,
    val ready: List<RecordingRow>,
    val notRecorded: List<RecordingRow>,
    val usedBytes: Long,
    val capBytes: Long,
    // Known gaps, keyed by recording id.
    val gaps: Map<String, Int> = emptyMap(),
) {
    companion object {
        /**
         * The 5L keeps the 5 GiB product, 5368709120, in Long, since Int would overflow.
         */
        val EMPTY = RecordingsUi(emptyList(), emptyList(), emptyList(), emptyList(), 0, 5L * 1024 * 1024 * 1024)
    }
}
