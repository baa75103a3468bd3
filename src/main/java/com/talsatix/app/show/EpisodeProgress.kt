package com.talsatix.app.show

import com.talsatix.shared.store.PositionInput

/** Listening positions of episodes: read by id, and marked as they change. */
interface EpisodeProgress {
    /** The known positions of [episodeIds], by id. */
    fun read(episodeIds: List<String>): Map<String, PositionInput>
    fun mark(input: PositionInput)
}
