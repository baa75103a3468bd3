package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.talsatix.app.player.VideoPresentation

/** Resets the video presentation when this leaves the composition. */
@Composable internal fun videoPresentationResetEffect() = DisposableEffect(Unit) {
    // Keyed on Unit, so reset runs only on disposal, never on recomposition.
    onDispose { VideoPresentation.reset() }
}
