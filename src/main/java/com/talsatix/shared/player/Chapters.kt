package com.talsatix.shared.player

import com.talsatix.shared.show.EpisodeChapter

/** Within this of a chapter's start, "previous" goes to the chapter before. */
private const val RESTART_WINDOW_MS = 3_000L

/** The chapters that can be jumped to: in order, one per start, inside the item's length when known. */
fun usableChapters(chapters: List<EpisodeChapter>, durationMs: Long?): List<EpisodeChapter> =
    chapters.filter { it.startMs >= 0 && (durationMs == null || it.startMs < durationMs) }
        .sortedBy { it.startMs }.distinctBy { it.startMs }

/** The start of the first chapter after [positionMs]; null in the last chapter. */
fun nextChapterStart(chapters: List<EpisodeChapter>, positionMs: Long): Long? =
    chapters.firstOrNull { it.startMs > positionMs }?.startMs

/** The start of the chapter playing, or of the one before when just past its start; 0 before the first. */
fun previousChapterStart(chapters: List<EpisodeChapter>, positionMs: Long): Long {
    val starts = chapters.map { it.startMs }.filter { it <= positionMs }
    val current = starts.lastOrNull() ?: return 0L
    return if (positionMs - current > RESTART_WINDOW_MS) current else starts.getOrNull(starts.size - 2) ?: 0L
}
