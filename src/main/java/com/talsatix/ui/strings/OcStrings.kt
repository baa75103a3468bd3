package com.talsatix.ui.strings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The catalogue the UI reads; English unless a root provides another. */
val LocalOcStrings: ProvidableCompositionLocal<DesktopOcStrings> =
    staticCompositionLocalOf { DesktopOcStrings.load("en") }

/** The text of [key] in the current catalogue, filled with [args]. */
@Composable
fun ocString(key: OcStr, vararg args: Any?): String = LocalOcStrings.current.text(key, *args)

/** The plural form of [key] for [count] in the current catalogue, filled with [args]. */
@Composable
fun ocPlural(key: OcPlural, count: Int, vararg args: Any?): String =
    LocalOcStrings.current.pluralText(key, count, *args)
