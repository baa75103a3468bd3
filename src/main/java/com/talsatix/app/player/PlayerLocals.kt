package com.talsatix.app.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.talsatix.shared.player.RingSpectrum

/** Stretches of the item playing that seeking skips over (a recording's gaps); null for none. */
val localSeekGaps: ProvidableCompositionLocal<List<Long>?> = compositionLocalOf { null }

/** The inline video the wide Now Playing shows, drawn into the modifier it is given. */
val LocalWideVideo: ProvidableCompositionLocal<(@Composable (Modifier) -> Unit)?> = compositionLocalOf { null }

val LocalRecordSlot: ProvidableCompositionLocal<RecordSlot?> = staticCompositionLocalOf { null }
val LocalRecordingPillAction: ProvidableCompositionLocal<RecordingPillAction?> = staticCompositionLocalOf { null }
val LocalRingSpectrum: ProvidableCompositionLocal<RingSpectrum?> = staticCompositionLocalOf { null }
val LocalVolumeControl: ProvidableCompositionLocal<VolumeControl?> = staticCompositionLocalOf { null }
