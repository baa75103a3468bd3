package com.talsatix.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.Painter

/** Supplies the painters of the icons and the wordmark on one platform. */
interface OcIconPainters {
    @Composable
    fun painter(icon: OcIcon): Painter

    @Composable
    fun wordmark(): Painter
}

/** The platform's icon painters; a root (DesktopUi) provides them. */
val LocalOcIcons: ProvidableCompositionLocal<OcIconPainters> =
    staticCompositionLocalOf { error("no OcIconPainters provided") }

@Composable
fun ocIcon(icon: OcIcon): Painter = LocalOcIcons.current.painter(icon)

@Composable
fun ocWordmark(): Painter = LocalOcIcons.current.wordmark()
