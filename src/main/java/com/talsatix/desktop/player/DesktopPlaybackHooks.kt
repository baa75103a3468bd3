package com.talsatix.desktop.player

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayerHooks
import com.talsatix.shared.player.PositionEdge
import com.talsatix.shared.player.Reading
import com.talsatix.shared.player.StreamFailure
import com.talsatix.shared.player.coldStartMs
import com.talsatix.shared.player.formatSpeed
import com.talsatix.shared.player.isRecording
import com.talsatix.shared.player.positionKeyOf
import com.talsatix.shared.player.startRewindLine

/**
 * Desktop implementation of the shared player's [PlayerHooks]: resume reads, the position recorder,
 * the play recorder, queue saves, the sleep timer, on-demand and live recovery, and tail promotion.
 */
class DesktopPlaybackHooks(
    private val playback: DesktopPlayback,
) : PlayerHooks {
    /** Read the saved position for [item] on the store lane and resume it on the main thread. */
    override fun resumeAt(item: PlayableItem, done: (Long?) -> Unit) {
        // Items without a position key resume with null, meaning no saved position.
        val rawKey = positionKeyOf(item) ?: return done(null)
        if (isRecording(item)) {
            // No store row: resume from the local progress, or from the start when it was saved
            // within a second of the end.
            val recordingId = item.id.removePrefix("recording:")
            playback.storeLane.execute {
                // A missing progress store or a failing read counts as 0 ms.
                val ms = runCatching { playback.localProgress?.played(recordingId) }.getOrNull() ?: 0L
                val duration = item.durationMs ?: 0L
                // With a 60_000 ms duration, 59_500 resumes at 0 and 58_000 resumes at 58_000. An
                // unknown duration (0) never resets, and negatives clamp to 0.
                val resumeMs = if (duration > 0 && ms >= duration - 1_000L) 0L else ms.coerceAtLeast(0L)
                playback.main.execute {
                    done(resumeMs)
                    playback.refresh()
                }
            }
            return
        }
        playback.storeLane.execute {
            val account = playback.resolveAccount()
            // A failed store read is treated as no stored position, so the resume still goes
            // ahead.
            val stored = try {
                playback.store.positionOf(account, rawKey.kind, rawKey.id)
            } catch (e: RuntimeException) {
                null
            }
            val now = playback.wallMs()
            val ms = coldStartMs(item, stored, now)
            val intro = playback.showPlayback.introStart(item, ms, stored?.input?.durationMs)
            startRewindLine(stored, intro, now)?.let { playback.log(it) }
            // Only the blocking read runs on the store lane; the callback and refresh are posted
            // to main.
            playback.main.execute {
                done(intro)
                playback.refresh()
            }
        }
    }

    override fun positionEdge(
        edge: PositionEdge,
        item: PlayableItem?,
        positionMs: Long,
        durationMs: Long?,
        naturalEnd: Boolean,
    ) {
        // A null item sends a null reading, so the position and duration are dropped.
        playback.recorder.edge(edge, item?.let { Reading(it, positionMs, durationMs) }, naturalEnd)
    }

    override fun isPlaying(on: Boolean) {
        playback.recorder.onIsPlaying(on)
        if (on) playback.promoteCurrent()
        // Recordings are not tracked by the play recorder.
        if (playback.core.current()?.let(::isRecording) == true) return
        playback.plays?.let {
            it.intent(playback.core.snapshot().playWhenReady)
            it.playing(on)
        }
    }

    override fun playlistChanged(items: List<PlayableItem>) {
        playback.playlist = items
        playback.saveQueue(items)
    }

    override fun itemChanged(item: PlayableItem) {
        // Promote the tail item that just became current before saving the queue.
        if (playback.tail.promote(item.id)) playback.saveQueue(playback.playlist)
        playback.tailTrigger("item")
        // Re-apply the offered tail on the main thread when it no longer contains the current item.
        playback.main.execute {
            if (playback.offered.isNotEmpty() && playback.offered.none { it.id == item.id }) {
                playback.applyTail(playback.offered)
            }
        }
        if (isRecording(item)) {
            // Recordings: no play recorder, no last-played save, no on-demand recovery.
            playback.showPlayback.itemChanged(item)
        } else {
            playback.plays?.current(item)
            playback.showPlayback.itemChanged(item)
            playback.saveLastPlayed(item)
            if (item.kind == PlayableKind.PODCAST_EPISODE) {
                // Only podcast episodes are watched for on-demand recovery; a fresh source is
                // swapped in with a null position.
                playback.recovery?.onStart(item, { playback.core.isReady() }) { fresh ->
                    playback.core.replaceSource(fresh, null)
                    playback.refresh()
                }
            }
        }
    }

    override fun onDemandFailed(item: PlayableItem, failure: StreamFailure, positionMs: Long, giveUp: () -> Unit) {
        if (isRecording(item)) {
            // Recordings are local files; there is nothing to recover.
            giveUp()
            return
        }
        val recovery = playback.recovery
        if (recovery != null) {
            // Recovery decides: the first lambda gives up and refreshes, the second swaps in a
            // fresh source at the given position.
            recovery.onError(item, failure, positionMs, {
                giveUp()
                playback.refresh()
            }) { fresh, at ->
                playback.core.replaceSource(fresh, at)
                playback.refresh()
            }
        } else {
            giveUp()
        }
    }

    override fun liveFailed(item: PlayableItem, failure: StreamFailure, attempt: Int) {
        // Without a radio browser there is no failover, so nothing is swapped.
        val source = playback.radioBrowser ?: return
        // A recording is a local file, not a station stream — there is nothing to fail over.
        if (isRecording(item)) return
        playback.netLane.execute {
            // recover runs on the net lane; null means no replacement, and the current source
            // stays.
            val fresh = source.recover(item, failure, attempt) ?: return@execute
            playback.main.execute {
                // A recovered live stream starts at 0, not at the failed position.
                playback.core.replaceSource(fresh, 0L)
                playback.refresh()
            }
        }
    }

    override fun itemEnded(item: PlayableItem) {
        playback.sleep.onItemEnded()
        playback.tailTrigger("end")
    }

    override fun speedChanged(speed: Float) {
        // Persist the new speed on the store lane.
        val value = formatSpeed(speed)
        playback.storeLane.execute {
            val result = try {
                // Only the result's name, or FAILED when putSetting throws, is logged.
                playback.store.putSetting(playback.resolveAccount(), "playback.speed", value, false).name
            } catch (e: RuntimeException) {
                "FAILED"
            }
            log("speed saved result=$result")
        }
    }

    override fun titleRulesOn(): Boolean = playback.titleRules()

    override fun songArtChanged() = playback.refresh()

    override fun log(line: String) = playback.log(line)
}
