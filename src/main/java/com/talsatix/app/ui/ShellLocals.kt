package com.talsatix.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.app.store.LibraryController

/** The user's library; null without one. */
val LocalLibraryController: ProvidableCompositionLocal<LibraryController?> = staticCompositionLocalOf { null }

/** The badges station rows show; none unless provided. */
val LocalStationBadges: ProvidableCompositionLocal<StationBadges> = staticCompositionLocalOf { StationBadges { StationBadge.NONE } }
