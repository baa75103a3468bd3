package com.talsatix.desktop.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Keeps whether the header menu is open as Compose state.
 */
class HeaderMenuState {

  var open by mutableStateOf(false)
}
