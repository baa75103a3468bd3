package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.talsatix.app.player.VideoPresentation

/** Leaves video fullscreen once no video is open. */
@Composable
internal fun resetVideoFull(videoOpen: Boolean) = LaunchedEffect(videoOpen) {
    // Keyed on videoOpen, so this also runs on first composition.
    if (!videoOpen) VideoPresentation.setFull(false)
}
