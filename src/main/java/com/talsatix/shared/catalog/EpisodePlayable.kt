/*
 * Turns a catalogue episode into a player item. The item is built only for an episode that is
 * already published and has an audio address that passes parseSafeMediaUrl.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.RecordKind

/**
 * The player item of a catalogue episode, or null when it has no safe audio address or is
 * published after [nowMs].
 */
fun episodePlayable(podcast: CatalogPodcast, episode: CatalogEpisode, nowMs: Long): PlayableItem? {
    // An undated episode counts as published at 0, so it passes; publishedAtMs 2000 with nowMs
    // 1000 returns null.
    if ((episode.publishedAtMs ?: 0L) > nowMs) return null
    // Any result other than Ok drops the episode.
    val url = (parseSafeMediaUrl(episode.audioUrl) as? SafeMediaUrlResult.Ok)?.url ?: return null
    // The episode image falls back to the podcast image, and durationSeconds 90 becomes durationMs
    // 90000.
    return PlayableItem(
        id = playableId(PlayableKind.PODCAST_EPISODE, episode.id),
        kind = PlayableKind.PODCAST_EPISODE,
        title = episode.title,
        subtitle = podcast.title,
        source = url,
        artwork = episode.image ?: podcast.image,
        ref = PlayRef(RecordKind.EPISODE, episode.id, podcast.id, podcast.slug, episode.slug),
        durationMs = episode.durationSeconds?.let { it * 1000 },
    )
}
