package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem

/**
 * The show's episodes that are new to the listener, in the given (newest first) order, at most
 * [max]: not [seen] before, not already [queued], not [completed], not [dismissed]. A show never
 * seen before ([seen] null) has nothing new: its current episodes are the baseline.
 */
fun newForQueue(
    podcastId: String,
    episodes: List<PlayableItem>,
    seen: Set<String>?,
    queued: Set<String>,
    completed: Set<String>,
    dismissed: Set<String>,
    max: Int,
): List<PlayableItem> {
    if (seen == null) return emptyList()
    return episodes.asSequence()
        .filter { (it.ref?.parentId ?: podcastId) == podcastId }
        .filter { it.id !in seen && it.id !in queued && it.id !in completed && it.id !in dismissed }
        .take(max)
        .toList()
}
