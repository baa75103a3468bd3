/*
 * Wraps a base LibrarySlots so the library shows recordings from a RecordFlow: the recordings slot
 * renders RecordingsSegment, and moreCount answers the "RECORDINGS" segment with the number of
 * ready recordings. All other members forward to the base unchanged.
 */
package com.talsatix.desktop.record

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.talsatix.app.library.LibrarySlots
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.record.ui.RecordingsSegment
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen

/**
 * Decorates a [LibrarySlots] with the Recordings tab: `recordings` renders
 * [RecordingsSegment] and the Recordings segment reports the ready-recording
 * count; every other seam delegates untouched.
 */
internal class RecordLibrarySlots(
    private val base: LibrarySlots,
    private val flow: RecordFlow,
) : LibrarySlots {

    override val downloads get() = base.downloads
    override val clips get() = base.clips
    /**
     * Replaces base.recordings outright; the lambda is created once per instance and hands the
     * caller's list state through.
     */
    override val recordings: @Composable (LazyListState) -> Unit = { state ->
        RecordingsSegment(flow, state)
    }

    override fun openClips() = base.openClips()

    /**
     * The segment match is exact and case-sensitive, so any other string goes to the base. For
     * example, three ready recordings give 3.
     */
    @Composable
    override fun moreCount(segment: String): Int? = when (segment) {
        "RECORDINGS" -> flow.controller.ui.ready.size
        else -> base.moreCount(segment)
    }

    @Composable
    override fun rememberOpmlPicker(onResult: (ByteArray?) -> Unit): (() -> Unit)? =
        base.rememberOpmlPicker(onResult)

    override fun onUnfollow(row: LibraryRow) = base.onUnfollow(row)
}
