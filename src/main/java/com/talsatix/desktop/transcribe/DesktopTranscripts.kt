package com.talsatix.desktop.transcribe

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.store.AccountId
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The desktop transcription seam.
 *
 * Everything transcribe-specific lives here behind one injected seam:
 *  - [controls]: the transcribe controls, loaded once by [start].
 *  - [queue]: the transcribe queue; [note] renders its status row and [start] polls it
 *    every [TICK_MS].
 *  - [cues]: the local cue store the generated transcript is read from.
 *
 * [account] and [schedule] are injected.
 */
class DesktopTranscripts(
    val controls: TranscribeControls,
    val queue: TranscribeQueue,
    val cues: CueStore,
    /** The signed-in account whose transcript this serves. */
    private val account: () -> AccountId,
    /** Delayed-work injection point. */
    private val schedule: (delayMillis: Long, task: () -> Unit) -> Unit,
) {
    companion object {
        /** Interval between queue polls. */
        private const val TICK_MS = 60_000L

        /** Delay before the first queue poll. */
        private const val START_DELAY_MS = 20_000L
    }

    /**
     * Folds this device's own generated transcript into [record] when the record has no
     * transcript of its own; a transcript already on the record wins. Any failure reading
     * the cue store leaves [record] unchanged.
     */
    fun apply(record: EpisodeRecord): EpisodeRecord {
        // An existing transcript is kept and the cue store is not read.
        if (record.transcript != null) return record
        // Both a thrown read and a null result leave the record unchanged.
        val generated = runCatching { cues.transcript(account().value, record.episode.id) }.getOrNull()
            ?: return record
        return record.copy(transcript = generated)
    }

    /**
     * Renders [episodeId]'s live `TranscribeQueue` status row while this episode is queued
     * or running, or `null` when the queue has no status for it.
     */
    fun note(episodeId: String): (@Composable () -> Unit)? {
        // The status is read once here and captured, so the returned row keeps showing it even if
        // the queue changes later.
        val status = queue.status[episodeId] ?: return null
        return {
            // This when has no else, so any further status type needs its own branch here.
            val text = when (status) {
                TranscribeStatus.Waiting -> ocString(OcStr.desktop_transcribe_waiting)
                is TranscribeStatus.Running -> ocString(
                    OcStr.desktop_transcribe_progress,
                    status.percent,
                )
            }
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = OcDimens.screenPadding)
                    .ocTestId("desktop.transcribe.note"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    /**
     * Loads [controls] and starts the queue poll loop: the first poke after
     * [START_DELAY_MS], then one every [TICK_MS].
     */
    fun start() {
        controls.load()
        // With the delays above, pokes run at about 20 s, 80 s and 140 s after start.
        schedule(START_DELAY_MS) { startTick() }
    }

    /**
     * Clears [who]'s data from [cues] when that account signs out. The DEVICE account is
     * never cleared this way.
     */
    fun signedOut(who: AccountId) {
        // The DEVICE account's cues are kept across sign-outs.
        if (who != AccountId.DEVICE) cues.clearAccount(who.value)
    }

    /**
     * Each tick schedules the next only after poke returns, so pokes never overlap and the gap
     * runs from the end of one poke.
     */
    private fun startTick() {
        queue.poke()
        schedule(TICK_MS) { startTick() }
    }
}
