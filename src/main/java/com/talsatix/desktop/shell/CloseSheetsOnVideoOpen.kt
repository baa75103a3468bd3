package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.talsatix.app.player.PlayerSheet
import com.talsatix.shared.layout.FrameChrome

/** When a video opens, close the now-playing sheet and the More panel, and reopen the player
 *  if the frame has chrome. */
@Composable internal fun closeSheetsOnVideoOpen(
    openVideoId: String?,
    chrome: FrameChrome?,
    npOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>,
    moreOpen: MutableState<Boolean>,
) = LaunchedEffect(openVideoId) {
    // A null id leaves the sheets as they are. Only opening a video or switching ids resets them.
    if (openVideoId == null) return@LaunchedEffect
    // Without chrome, npOpen keeps its current value.
    if (chrome != null) npOpen.value = true
    sheet.value = null
    moreOpen.value = false
}
