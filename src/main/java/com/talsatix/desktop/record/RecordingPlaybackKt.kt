@file:JvmName("RecordingPlaybackKt")

package com.talsatix.desktop.record

import com.talsatix.shared.show.EpisodeChapter

/**
 * Maps a recording's stored title markers ([MarkerKind.TITLE]) to [EpisodeChapter]s,
 * ordered by position. Each marker becomes a chapter starting at `atMs` (clamped to `0`)
 * with its text as title.
 *
 * Only TITLE markers are considered. A missing/blank title is skipped. A
 * back-to-back duplicate title collapses to one chapter.
 */
fun chaptersOf(markers: List<MarkerRow>): List<EpisodeChapter> {
    val out = mutableListOf<EpisodeChapter>()
    // Blank titles are dropped before sorting, so they never split a run of equal titles.
    markers
        .filter { it.kind == MarkerKind.TITLE && !it.text.isNullOrBlank() }
        .sortedBy { it.atMs }
        .forEach { sighting ->
            // Skip adjacent duplicates.
            if (out.lastOrNull()?.title == sighting.text) return@forEach
            out +=
                EpisodeChapter(
                    sighting.atMs.coerceAtLeast(0L),
                    sighting.text!!,
                    null,
                    null,
                )
        }
    // Example: A at 0, A at 5000, B at 9000, A at 12000 gives A 0, B 9000, A 12000.
    return out
}

/**
 * Returns sorted, non-negative positions for `gap` markers from [markers].
 */
fun gapsOf(markers: List<MarkerRow>): List<Long> = markers
        .filter { it.kind == MarkerKind.GAP }
        .map { it.atMs.coerceAtLeast(0L) }
        .sorted()
