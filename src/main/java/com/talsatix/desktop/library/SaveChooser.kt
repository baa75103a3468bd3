package com.talsatix.desktop.library

import java.nio.file.Path

/**
 * Asks the user where to save a file. Returns null when the user cancels.
 */
interface SaveChooser {
    /**
     * Null carries no path, so a cancel leaves nothing to write.
     */
    fun choose(title: String, defaultName: String): Path?
}
