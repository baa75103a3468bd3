package com.talsatix.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** Width in dp that screen bodies lay out for; 480, the compact window, unless provided. */
val localScreenWidthDp: ProvidableCompositionLocal<Int> = compositionLocalOf { 480 }
