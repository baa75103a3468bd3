package com.talsatix.desktop.media

import com.talsatix.shared.catalog.bookCoverUrl
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SPEED_STEPS
import com.talsatix.shared.player.SeekBy

/** Project the player port into the neutral [OsMediaState] the bridge publishes — pure, no I/O. */
internal fun osMediaState(
    now: NowState?,
    positionMs: Long,
    queueCurrent: Int,
    queueCount: Int,
    hasPrevious: Boolean,
    atNs: Long,
): OsMediaState {
    // With nothing loaded, publish the stopped state but keep the caller's stamp so the capture
    // time still advances.
    if (now == null) return OsMediaState.STOPPED.copy(atNs = atNs)
    // Live media publishes no length, position 0 and rate 1.0, whatever the player reports.
    val live = now.kind.isLive()
    return OsMediaState(
        status = if (now.playing) OsPlayback.PLAYING else OsPlayback.PAUSED,
        trackKey = now.mediaId,
        title = now.title,
        artist = now.subtitle,
        // Prefer an https song cover, else the book cover; only https URLs are published.
        artUrl = (now.songArtwork?.takeIf { it.startsWith("https://") }
            ?: bookCoverUrl(now.artwork))?.takeIf { it.startsWith("https://") },
        lengthMs = if (live) null else now.durationMs,
        positionMs = if (live) 0L else positionMs.coerceAtLeast(0L),
        rate = if (live) 1.0 else now.speed.toDouble(),
        live = live,
        canNext = queueCurrent + 1 < queueCount,
        canPrevious = hasPrevious,
        atNs = atNs,
    )
}

/**
 * Map a resolved [MediaCommand] onto the in-app player port.
 *
 * `Stop` → [PlaybackPort.stop].
 */
fun runCommand(port: PlaybackPort, c: MediaCommand, origin: String = "-", log: (String) -> Unit = {}) {
    // Read once so the log line and the dispatch below see the same snapshot.
    val now = port.now
    // Trace the play-state commands only; origin tells where the command came from.
    if (c is MediaCommand.PlayPause || c is MediaCommand.Play || c is MediaCommand.Pause || c is MediaCommand.Stop)
        log("command ${c::class.java.simpleName} origin=$origin playing=${now?.playing ?: false}")
    when (c) {
        // Explicit state commands only toggle when the current state disagrees.
        MediaCommand.PlayPause -> if (now != null) port.toggle()
        MediaCommand.Play -> if (now != null && !now.playing) port.toggle()
        MediaCommand.Pause -> if (now != null && now.playing) port.toggle()
        MediaCommand.Stop -> port.stop()
        // Next only moves forward within the queue: with current 2 and count 3 it does nothing.
        MediaCommand.Next -> if (port.queueCurrent + 1 < port.queueCount) port.playAt(port.queueCurrent + 1)
        MediaCommand.Previous -> port.playPrevious()
        is MediaCommand.SeekBy -> if (now != null && !now.kind.isLive())
            // c.us is in microseconds: -15_000_000 moves back 15_000 ms, and the result is held
            // within 0..duration.
            port.seekTo((port.positionMs() + c.us / 1_000).clampTo(now.durationMs), SeekBy.BUTTON)
        // Absolute seek applies only to the current track.
        is MediaCommand.SetPosition -> if (now != null && !now.kind.isLive() && now.mediaId == c.trackKey)
            port.seekTo((c.us / 1_000).clampTo(now.durationMs), SeekBy.BUTTON)
        is MediaCommand.SetRate -> if (now != null) port.setSpeed(c.rate.toFloat())
        // Skipping is not available for live media.
        is MediaCommand.Skip -> if (now != null && !now.kind.isLive()) port.skip(c.dir)
        // Step along SPEED_STEPS from the current speed (or from 1× if it is not on the ladder).
        is MediaCommand.SpeedStep -> if (now != null && now.speedAllowed) {
            val steps = SPEED_STEPS
            // If neither speed is on the ladder, i is -1: up picks the first step and down does
            // nothing.
            val i = steps.indexOf(now.speed).let { if (it >= 0) it else steps.indexOf(1f) }
            steps.getOrNull(i + if (c.up) 1 else -1)?.let { port.setSpeed(it) }
        }
        // Volume is not supported.
        is MediaCommand.SetVolume -> {}
    }
}

/**
 * A null duration leaves only the lower bound, so a position never goes below 0.
 */
private fun Long.clampTo(duration: Long?): Long = coerceIn(0, duration ?: Long.MAX_VALUE)
