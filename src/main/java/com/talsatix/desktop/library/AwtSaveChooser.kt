package com.talsatix.desktop.library

import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path

/**
 * Shows the native SAVE file dialog and returns the picked path, or null on cancel.
 */
internal class AwtSaveChooser(
    private val startDir: () -> Path? = { SaveDir.system() },
) : SaveChooser {
    override fun choose(title: String, defaultName: String): Path? {
        val d = FileDialog(null as Frame?, title, FileDialog.SAVE)
        startDir()?.let { d.directory = it.toString() }
        d.file = defaultName
        // Setting visible blocks until the modal dialog closes, so the picked directory and file
        // are read after it.
        d.isVisible = true
        d.dispose()
        // A null directory or file means the user cancelled.
        val dir = d.directory ?: return null
        val file = d.file ?: return null
        return Path.of(dir, file)
    }
}
