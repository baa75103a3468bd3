/*
 * Gives the app one Material theme built on a fixed light color scheme, and a composition local
 * for reduced motion that reads false unless a caller provides a value.
 */
package com.talsatix.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Color roles not named here keep the lightColorScheme defaults.
 */
private val Colors = lightColorScheme(
    primary = Color(0xFFC45A00),
    onPrimary = Color.White,
    secondary = Color(0xFF37474F),
    background = Color(0xFFFAF8F5),
    onBackground = Color(0xFF1C1B1A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1C1B1A),
    surfaceVariant = Color(0xFFEDE7E1),
    onSurfaceVariant = Color(0xFF4F4843),
    error = Color(0xFFC62828),
)

/** True when the user asked for less motion; animations then hold still. */
val localReducedMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** The app's Material theme. */
@Composable
fun TalsaTixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, content = content)
}
