/*
 * Declares a device key-value string store and a composition local that gives null until a root
 * provides one.
 */
package com.talsatix.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Small string settings kept on this device. */
interface DeviceSettings {
    fun get(key: String): String?

    fun put(key: String, value: String)
}

val LocalDeviceSettings: ProvidableCompositionLocal<DeviceSettings?> = staticCompositionLocalOf { null }
