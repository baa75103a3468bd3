package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.record.RecordingPlayback
import com.talsatix.shared.player.NowState

/** Fetch the scrubber peaks for the now-playing item: recordings through the recording playback,
 *  other media through the waveform source. Skipped while the panel is closed or nothing is playing. */
@Composable internal fun MutableState<FloatArray?>.loadPeaks(
    playing: NowState?,
    recordings: RecordingPlayback?,
    home: DesktopHome,
    npOpen: MutableState<Boolean>,
) = LaunchedEffect(playing?.mediaId, npOpen.value) {
    // Keyed on mediaId and panel state, so reopening the panel refetches peaks for the same item.
    val id = playing?.mediaId ?: return@LaunchedEffect
    if (!npOpen.value) return@LaunchedEffect
    // With a "recording:" id and no recordings, the value is left unchanged.
    if (id.startsWith("recording:")) recordings?.peaks(id) { value = it }
    else home.waveform.peaksFor(id) { value = it }
}
