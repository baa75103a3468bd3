package com.talsatix.desktop.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalWindowInfo
import com.talsatix.app.home.LocationAskPort
import com.talsatix.app.home.rememberSystemLocationAsk
import com.talsatix.app.nearby.NearbyController
import com.talsatix.ui.strings.OcStr

/**
 * Composition wiring so a denied-then-granted OS prompt is picked up
 * automatically: when the window regains focus (the user returning from the
 * OS location panel) the source re-checks its access.
 */
@Composable
fun rememberDesktopLocationAsk(
    nearby: NearbyController,
    source: DesktopLocationSource,
): LocationAskPort? {
    val windowInfo = LocalWindowInfo.current
    LaunchedEffect(source) {
        // Seeded with the current focus because snapshotFlow emits the starting value first; only
        // a later false-to-true change counts as the user returning.
        var wasFocused = windowInfo.isWindowFocused
        snapshotFlow { windowInfo.isWindowFocused }.collect { focused ->
            if (focused && !wasFocused) source.recheck()
            wasFocused = focused
        }
    }

    val osAsk = rememberSystemLocationAsk(
        nearby,
        source,
        OcStr.desktop_nearby_explain_body,
    )
    // Null while no usable locator exists, so no ask is offered. availableState is snapshot state,
    // so this re-evaluates once launch reports availability.
    return if (source.availableState) osAsk else null
}
