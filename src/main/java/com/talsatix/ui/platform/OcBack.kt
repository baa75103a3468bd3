package com.talsatix.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The platform's back action (Esc on desktop): screens register what back does while shown. */
interface OcBack {
    @Composable
    fun Handler(enabled: Boolean, onBack: () -> Unit)
}

/** The back dispatcher; null where the platform has none. */
val LocalOcBack: ProvidableCompositionLocal<OcBack?> = staticCompositionLocalOf { null }

/** Runs [onBack] on the platform's back action while this is composed and [enabled]. */
@Composable
fun OcBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    LocalOcBack.current?.Handler(enabled, onBack)
}
