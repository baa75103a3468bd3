package com.talsatix.app.library

import com.talsatix.shared.library.LatestEpisode

/** Latest as drawn: the episodes newest first, whether a read is under way, whether the last one found no network. */
data class LatestUi(val rows: List<LatestEpisode> = emptyList(), val loading: Boolean = false, val offline: Boolean = false)
