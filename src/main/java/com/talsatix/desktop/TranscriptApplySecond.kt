/*
 * Turns DesktopTranscripts.apply into an episode-to-episode function.
 */
package com.talsatix.desktop

import com.talsatix.desktop.transcribe.DesktopTranscripts
import com.talsatix.shared.show.EpisodeRecord

/**
 * Same delegation as TranscriptApplyFirst, kept as its own type.
 */
internal class TranscriptApplySecond(
    private val receiver: DesktopTranscripts,
) : (EpisodeRecord) -> EpisodeRecord {
    override fun invoke(episode: EpisodeRecord): EpisodeRecord = receiver.apply(episode)

}
