package com.talsatix.desktop.transcribe

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.sun.net.httpserver.HttpServer
import com.talsatix.desktop.transcribe.engine.WhisperFiles
import com.talsatix.desktop.transcribe.model.ModelFile
import com.talsatix.desktop.transcribe.model.ModelStore
import com.talsatix.desktop.transcribe.model.WhisperBase
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.jdbcDiskFullProbe
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.Executor
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TranscribeControlsTest {
    private val root = createTempDirectory("t1-controls")
    private val model = WhisperTestModel.make(root.resolve("made"))
    private val served = mutableListOf<String>()

    // The model host as the origin setting maps it: /huggingface.co/<repo>/resolve/<revision>/<path>.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/huggingface.co/${WhisperBase.REPO}/resolve/${WhisperBase.REVISION}/") { x ->
            val path = x.requestURI.path.substringAfter(WhisperBase.REVISION + "/")
            served += path
            val body = Files.readAllBytes(model.resolve(path))
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        start()
    }
    private val store = LocalStore(
        JdbcSqliteDriver("jdbc:sqlite:", Properties(), TalsaTixDatabase.Schema),
        object : StoreClock { override fun wallMs() = 1L },
        jdbcDiskFullProbe,
        Random(1),
    )
    private val direct = Executor { it.run() }

    @AfterTest
    fun stop() {
        System.clearProperty("oc.origin")
        server.stop(0)
        root.toFile().deleteRecursively()
    }

    @Test
    fun settingsRowsKeepTheSwitchAndDownloadVerifyCancelAndRemoveTheModel() {
        System.setProperty("oc.origin", "http://127.0.0.1:${server.address.port}")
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
        assertEquals(listOf(WhisperFiles.ENCODER), served)

        // Again: the part already fetched is kept, the rest comes, verify passes, work is poked.
        cancelOnProgress = false
        val before = changed
        rows.download()
        assertEquals(ModelUi.Ready, rows.model)
        assertTrue(rows.modelReady() && models.verify())
        assertEquals(listOf(WhisperFiles.ENCODER, WhisperFiles.DECODER, WhisperFiles.VOCAB), served)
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
