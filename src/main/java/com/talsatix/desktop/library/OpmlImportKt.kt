package com.talsatix.desktop.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Files
import java.nio.file.Path

/** Returns a launcher that shows an open dialog and hands the file's bytes to [onResult], null on cancel or read failure. */
@Composable
internal fun rememberDesktopOpmlPicker(onResult: (ByteArray?) -> Unit): () -> Unit {
    // Lets the returned launcher call the latest onResult without recomposing it.
    val latest by rememberUpdatedState(onResult)
    val title = ocString(OcStr.desktop_opml_import_dialog)
    return { latest(chooseAndRead(title)) }
}

/** Read ceiling: one byte over 1 MiB. */
private const val OPML_READ_CAP = 1_048_577

private fun chooseAndRead(
    title: String,
    startDir: () -> Path? = { SaveDir.system() },
): ByteArray? {
    val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
    startDir()?.let { d.directory = it.toString() }
    // Blocks until the dialog closes. Directory and file are read before dispose.
    d.isVisible = true
    val dir = d.directory
    val file = d.file
    d.dispose()
    if (dir == null || file == null) return null
    return readLimited(Path.of(dir, file))
}

/** Null on any failure. */
internal fun readLimited(path: Path): ByteArray? = try {
    // Reads at most the cap, so a result longer than 1 MiB shows the file was larger than 1 MiB.
    Files.newInputStream(path).use { it.readNBytes(OPML_READ_CAP) }
} catch (e: Exception) {
    null
}
