package com.talsatix.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import coil3.ImageLoader

/** Told when a text field gains or loses focus, so single-key shortcuts pause while typing. */
interface TextFocusSink {
    fun set(owner: Any, focused: Boolean)
}

/** The image loader artwork is fetched with; null shows placeholders only. */
val LocalArtworkLoader: ProvidableCompositionLocal<ImageLoader?> = staticCompositionLocalOf { null }

val LocalTextFocus: ProvidableCompositionLocal<TextFocusSink?> = staticCompositionLocalOf { null }
