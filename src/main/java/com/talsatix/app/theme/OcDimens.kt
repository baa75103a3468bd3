package com.talsatix.app.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing and sizes shared by the UI. */
object OcDimens {
    /** Side padding of screens; a platform may set its own once, before the first frame. */
    var screenPadding: Dp = 16.dp
        private set

    fun useScreenPadding(padding: Dp) {
        screenPadding = padding
    }

    val smallGap: Dp = 4.dp
    val gap: Dp = 8.dp
    val icon: Dp = 24.dp
    val minTouch: Dp = 48.dp
    val nowMenuRow: Dp = 48.dp
    val nowPrimary: Dp = 56.dp
    val prefRowPadding: Dp = 12.dp
    val rowArtwork: Dp = 48.dp
    val rowMinHeight: Dp = 56.dp
    val rowPadding: Dp = 8.dp
    val cardCorner: Dp = 12.dp
    val stripCorner: Dp = 8.dp
}
