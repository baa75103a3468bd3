package com.talsatix.ui.playback

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.shared.player.PlaybackPort

/** The player; null where none is provided, and play actions then do nothing. */
val LocalPlayback: ProvidableCompositionLocal<PlaybackPort?> = staticCompositionLocalOf { null }
