package com.talsatix.shared.player

import com.talsatix.shared.nav.Screen

/** A place the player links to, such as the show of the episode playing. */
data class GoToTarget(val screen: Screen)
