package com.talsatix.desktop.shell.chrome

/**
 * The user-facing width-mode switch contract: its current state and its toggle action.
 */
class ModeSwitch(
    /** Whether the wide variant is currently selected (the switch reflects this). */
    val wide: Boolean,
    /** Toggle to the opposite variant. */
    val onToggle: () -> Unit,
)
