package com.talsatix.shared.layout

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.shared.nav.Screen

/** Window size classes: the compact column, a medium frame, an expanded frame. */
enum class LayoutClass { COMPACT, MEDIUM, EXPANDED }

/** How the tabs show: a bottom bar (compact), a rail of icons, or a labelled sidebar. */
enum class NavChrome { TAB_BAR, RAIL, SIDEBAR }

/** How the player shows in the frame: the mini bar, a side pane, or Now over the main region. */
enum class PlayerChrome { BAR, PANE, NOW_WIDE }

/** Whether a video covers the frame. */
enum class VideoMode { NONE, FULL }

/** The wide frame's arrangement. */
data class FrameChrome(val nav: NavChrome, val player: PlayerChrome)

/** The size class of a window [width] x [height]; too short a window stays compact. */
fun layoutClass(width: Dp, height: Dp): LayoutClass = when {
    width < 720.dp || height < 480.dp -> LayoutClass.COMPACT
    width < 1100.dp -> LayoutClass.MEDIUM
    else -> LayoutClass.EXPANDED
}

/**
 * The frame for [cls] showing [current]; null for a compact window. Now open over an item
 * takes the main region; an expanded window keeps a playing item in a side pane, except on
 * Surf, which shows its own player.
 */
fun frameChrome(cls: LayoutClass, current: Screen, hasItem: Boolean, npOpen: Boolean, video: VideoMode): FrameChrome? {
    if (cls == LayoutClass.COMPACT) return null
    val nav = if (cls == LayoutClass.EXPANDED) NavChrome.SIDEBAR else NavChrome.RAIL
    val player = when {
        hasItem && (npOpen || video == VideoMode.FULL) -> PlayerChrome.NOW_WIDE
        hasItem && cls == LayoutClass.EXPANDED && current != Screen.Surf -> PlayerChrome.PANE
        else -> PlayerChrome.BAR
    }
    return FrameChrome(nav, player)
}
