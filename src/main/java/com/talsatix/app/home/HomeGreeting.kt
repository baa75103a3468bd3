package com.talsatix.app.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** True where the frame's bar shows the greeting, so Home does not draw its own. */
val localGreetingInBar: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Home's greeting, by [name] when there is one. */
@Composable
fun homeGreeting(name: String?): String =
    if (name == null) ocString(OcStr.home_greeting_hello) else ocString(OcStr.home_greeting_name, name)
