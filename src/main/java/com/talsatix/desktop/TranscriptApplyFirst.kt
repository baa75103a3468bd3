package com.talsatix.desktop

import com.talsatix.desktop.transcribe.DesktopTranscripts
import com.talsatix.shared.show.EpisodeRecord

/** Applies the transcript state of [DesktopTranscripts] to an episode. */
internal class TranscriptApplyFirst(
    private val receiver: DesktopTranscripts,
) : (EpisodeRecord) -> EpisodeRecord {
    /**
     * Same forwarding as TranscriptApplySecond; the result is whatever DesktopTranscripts.apply
     * returns.
     */
    override fun invoke(episode: EpisodeRecord): EpisodeRecord = receiver.apply(episode)

}
