package com.talsatix.desktop

import com.talsatix.desktop.download.DesktopDownloads
import java.nio.file.Path

/** The downloaded file for an id, for transcripts. */
internal class TranscriptFileOf(private val downloads: DesktopDownloads) : (String) -> Path {
    /**
     * The id goes to the downloads lookup unchanged, and the lookup is made on every call.
     */
    override fun invoke(episodeId: String): Path = downloads.fileOf(episodeId)
}
