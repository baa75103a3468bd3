package com.talsatix.desktop.shell.chrome

/**
 * Back/forward chrome contract: whether each direction is currently possible, and the
 * actions that navigate in it.
 */
class ChromeNav(
    val canBack: () -> Boolean,
    val canForward: () -> Boolean,
    val onBack: () -> Unit,
    val onForward: () -> Unit,
)
