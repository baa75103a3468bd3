package com.talsatix.desktop.shell

import com.talsatix.desktop.media.MediaCommand

/** A key-mapped action: either a media command or a shell (nav/app) action. */
sealed interface Shortcut {
    /**
     * Sealed, so an exhaustive when must handle both Media and Shell.
     */
    data class Media(val command: MediaCommand) : Shortcut
    data class Shell(val action: ShellAction) : Shortcut
}
