package com.talsatix.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.app.playback.SoundController
import com.talsatix.app.store.LibraryController

/** The user's library; null without one. */
val LocalLibraryController: ProvidableCompositionLocal<LibraryController?> = staticCompositionLocalOf { null }

/** The sound settings of this computer; null without them. */
val LocalSoundController: ProvidableCompositionLocal<SoundController?> = staticCompositionLocalOf { null }

/** The badges station rows show; none unless provided. */
val LocalStationBadges: ProvidableCompositionLocal<StationBadges> = staticCompositionLocalOf { StationBadges { StationBadge.NONE } }
