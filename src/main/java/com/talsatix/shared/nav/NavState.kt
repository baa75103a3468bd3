package com.talsatix.shared.nav

/** Where navigation stands: the selected [tab] and its stack of screens, root first. */
data class NavState(val tab: Tab, val stack: List<Screen> = listOf(Screen.Root(tab))) {
    val current: Screen get() = stack.last()
    val depth: Int get() = stack.size

    /** Names the current entry; bar actions are registered under it. */
    val currentKey: String get() = "${tab.name}/$depth/${kindOf(current)}"
}
