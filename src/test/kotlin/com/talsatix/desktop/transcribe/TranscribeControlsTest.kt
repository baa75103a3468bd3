package com.talsatix.desktop.transcribe

import com.talsatix.app.direct
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.transcribe.engine.WhisperFiles
import com.talsatix.desktop.transcribe.model.ModelFile
import com.talsatix.desktop.transcribe.model.ModelStore
import java.nio.file.Files
import java.util.concurrent.Executor
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TranscribeControlsTest {
    private val root = createTempDirectory("controls")
    private val model = WhisperTestModel.make(root.resolve("made"))
    // The stand-in's model host makes the same small model; the origin setting points the
    // model host at it.
    private val server = StubServer("{}", origin = true)
    private val store = StubServer.memoryStore()

    @AfterTest
    fun stop() {
        server.close()
        root.toFile().deleteRecursively()
    }

    @Test
    fun settingsRowsKeepTheSwitchAndDownloadVerifyCancelAndRemoveTheModel() {
        val models = ModelStore(root.resolve("models"), WhisperTestModel.files(model))
        var changed = 0
        var cancelOnProgress = true
        lateinit var rows: TranscribeControls
        val main = Executor { r ->
            r.run()
            if (cancelOnProgress && rows.model is ModelUi.Downloading) rows.cancelDownload()
        }
        rows = TranscribeControls({ store }, direct, main, direct, models, { changed++ })
        rows.turn(true)
        val later = TranscribeControls({ store }, direct, direct, direct, models, {})
        later.load()
        assertTrue(later.on && later.enabled())
        assertEquals(ModelUi.Absent, later.model)
        assertFalse(later.modelReady())

        // Cancelled at the first progress: no failure shown, the model is not ready.
        rows.download()
        assertEquals(ModelUi.Absent, rows.model)
        assertFalse(rows.modelReady() || models.isReady())
        assertTrue(Files.isRegularFile(models.dir.resolve(WhisperFiles.ENCODER + ".part")))
        assertFalse(Files.exists(models.dir.resolve(WhisperFiles.DECODER + ".part")))

        // Again: the part already fetched is kept, the rest comes, verify passes, work is poked.
        cancelOnProgress = false
        val before = changed
        rows.download()
        assertEquals(ModelUi.Ready, rows.model)
        assertTrue(rows.modelReady() && models.verify())
        assertEquals(before + 1, changed)

        rows.remove()
        assertEquals(ModelUi.Absent, rows.model)
        assertFalse(rows.modelReady() || Files.exists(models.dir))

        // Files that don't match their pins fail verification and show as failed.
        val wrong = WhisperTestModel.files(model).map { ModelFile(it.path, it.size, "0".repeat(64)) }
        val bad = TranscribeControls({ store }, direct, direct, direct, ModelStore(root.resolve("bad"), wrong), {})
        bad.download()
        assertEquals(ModelUi.Failed, bad.model)
        assertFalse(bad.modelReady())
    }
}
