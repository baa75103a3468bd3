package com.talsatix.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.shared.nav.Screen

/** Whether the host can show a screen; links to others are left out. */
val LocalCanOpen: ProvidableCompositionLocal<(Screen) -> Boolean> = staticCompositionLocalOf { { true } }

/** Extra side inset of bodies laid out in the wide frame. */
val LocalWideInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/** How shelves lay out their cards. */
data class ShelfStyle(val cardWidth: Dp)

val localShelfStyle: ProvidableCompositionLocal<ShelfStyle> = staticCompositionLocalOf { ShelfStyle(140.dp) }

/** Shelves on desktop: wider cards. */
val desktopShelfStyle: ShelfStyle = ShelfStyle(160.dp)

/** Whether a tab tap closes an open Now Playing: always, so the tab shows. */
fun tabTapLeavesNowPlaying(npOpen: Boolean): Boolean = npOpen
