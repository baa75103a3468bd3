/*
 * Builds the test model by running a Python script into a directory, and lists its encoder,
 * decoder and vocabulary files with their sizes and SHA-256 hashes as ModelStore pins.
 */
package com.talsatix.desktop.transcribe

import com.talsatix.desktop.transcribe.engine.WhisperFiles
import com.talsatix.desktop.transcribe.model.ModelFile
import com.talsatix.desktop.transcribe.model.ModelStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals

/** The small Whisper-shaped model that make_whisper_model.py writes, and its file list. */
object WhisperTestModel {
    fun make(dir: Path): Path {
        val script = "src/test/resources/transcribe/make_whisper_model.py"
        // A nonzero exit fails the test; inheritIO shows the script's output.
        assertEquals(0, ProcessBuilder("/usr/bin/python3", script, dir.toString()).inheritIO().start().waitFor())
        return dir
    }

    /**
     * Sizes and hashes are read from the built files, so these pins match them.
     */
    fun files(dir: Path): List<ModelFile> = listOf(WhisperFiles.ENCODER, WhisperFiles.DECODER, WhisperFiles.VOCAB)
        .map { ModelFile(it, Files.size(dir.resolve(it)), ModelStore.sha256(dir.resolve(it))) }
}
