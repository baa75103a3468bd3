package com.talsatix.app.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.talsatix.app.nearby.NearbyController
import com.talsatix.ui.strings.OcStr

/**
 * The ask for the location behind Nearby: [explain] says why; [ask] prompts (a grant refreshes
 * Nearby); once refused for good, [openSettings] leads to the OS settings where there are any.
 */
class LocationAskPort(
    val explain: OcStr,
    val granted: Boolean,
    val blocked: Boolean,
    val ask: () -> Unit,
    val openSettings: (() -> Unit)?,
)

@Composable
fun rememberSystemLocationAsk(nearby: NearbyController, permission: SystemLocationPermission, explain: OcStr): LocationAskPort {
    var granted by remember(permission) { mutableStateOf(permission.granted()) }
    var blocked by remember(permission) { mutableStateOf(false) }
    DisposableEffect(permission) {
        permission.onChange = {
            granted = permission.granted()
            if (granted) nearby.refresh()
        }
        onDispose { permission.onChange = null }
    }
    return LocationAskPort(explain, granted, blocked, {
        permission.request { ok, refused ->
            granted = ok
            blocked = refused
            if (ok) nearby.refresh()
        }
    }, permission.openSettings)
}
