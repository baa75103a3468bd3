package com.talsatix.desktop.record

import com.talsatix.shared.show.EpisodeChapter

/**
 * Chapters and gap positions of a local recording, built from its stored markers.
 */
class RecordingLocalInfo(
    val chapters: List<EpisodeChapter>,
    val gaps: List<Long>,
) {
    companion object {
        /**
         * Shared empty value with no chapters and no gaps.
         */
        val NONE = RecordingLocalInfo(emptyList(), emptyList())
    }
}
