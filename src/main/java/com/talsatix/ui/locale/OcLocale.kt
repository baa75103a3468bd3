package com.talsatix.ui.locale

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/** The UI locale as a JVM [Locale], for formatting dates and numbers. */
class JvmOcLocale(val locale: Locale)

/** The UI locale; a root (DesktopUi) provides it, the system default otherwise. */
val LocalOcLocale: ProvidableCompositionLocal<JvmOcLocale> =
    staticCompositionLocalOf { JvmOcLocale(Locale.getDefault()) }
