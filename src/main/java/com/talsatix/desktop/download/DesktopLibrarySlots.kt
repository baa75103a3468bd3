package com.talsatix.desktop.download

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talsatix.app.download.DownloadsSegment
import com.talsatix.app.library.LibrarySlots
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen
import com.talsatix.ui.playback.LocalPlayback

/**
 * The desktop download-UI slots for the shared library screen: the one
 * [DownloadsSegment] fed by the desktop download engine, and a count of
 * finished downloads for the DOWNLOADS segment. [onUnfollow] here is a no-op.
 */
internal class DesktopLibrarySlots(
    private val engine: DesktopDownloads,
) : LibrarySlots {

    /**
     * onPlay is remembered per playback instance, so the callback stays the same across
     * recompositions. A single item goes to playNow, several go to play(items, start); with no
     * playback provided, nothing plays.
     */
    override val downloads: @Composable (LazyListState) -> Unit = { state ->
        val playback = LocalPlayback.current
        DownloadsSegment(
            ui = engine.ui,
            actions = engine,
            listState = state,
            largePlay = true,
            onPlay = remember(playback) {
                { items, start ->
                    if (items.size == 1) playback?.playNow(items[0])
                    else playback?.play(items, start)
                }
            },
        )
    }

    /**
     * Nothing in this class assigns it, so it stays null here.
     */
    override var clips: (@Composable (LazyListState, () -> Unit, (Screen) -> Unit) -> Unit)? = null
        private set

    /** The number of finished downloads for the DOWNLOADS segment; null for any other segment. */
    @Composable
    override fun moreCount(segment: String): Int? =
        if (segment == "DOWNLOADS") engine.ui.rows.count { it.state == DownloadState.DONE }
        else null

    // Unfollowing from a row does nothing on desktop.
    override fun onUnfollow(row: LibraryRow) = Unit
}
