/*
 * Tests the desktop store: opening its SQLite file, moving a corrupt file aside, running in memory
 * when the file's schema is newer, the play sink that records history and reports the outcome, and
 * the home-settings wrapper that caches reads and defers writes. Each test opens the store through
 * open(), under a JUnit temp dir with a fixed clock and a seeded Random, and collects its log
 * lines in logged. sql() checks what the store left on disk through its own JDBC connection.
 */
package com.talsatix.desktop.store

import com.talsatix.app.home.HomeSettings
import com.talsatix.desktop.audio.AudioTestMedia
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.StoredPosition
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopStoreTest {
    @TempDir lateinit var tmp: Path
    /**
     * Wall time is always 1 ms, so any timestamps the store writes are fixed.
     */
    private val clock = object : StoreClock { override fun wallMs() = 1L }
    private val logged = ArrayList<String>()
    private val a = AccountId("a")

    private fun open() = DesktopStore.open(AppDirs(tmp.resolve("data"), tmp.resolve("cache"), tmp.resolve("logs")), clock,
        Random(1), log = { tag, line -> logged += "$tag $line" })

    private fun file(name: String = DesktopStore.FILE_NAME) = tmp.resolve("data").resolve(name)

    private fun sql(sql: String): Long = DriverManager.getConnection("jdbc:sqlite:${file()}").use { c ->
        c.createStatement().use { s -> s.executeQuery(sql).use { r -> r.next(); r.getLong(1) } }
    }

    @Test
    fun opensTheFileInWalModeAndReopensItWithTheDataKept() {
        val first = open()
        assertEquals(DesktopStore.Mode.FILE to "-", first.mode to first.reason)
        first.store.putSetting(a, "k", "v", false)
        // The first store's driver is closed before the same file is opened a second time.
        first.driver.close()
        assertEquals(listOf("OcStore mode=file reason=-"), logged)
        assertTrue(Files.isRegularFile(file()))
        val again = open()
        assertEquals("v", again.store.setting(a, "k"))
        assertEquals("wal", DriverManager.getConnection("jdbc:sqlite:${file()}").use { c ->
            c.createStatement().use { s -> s.executeQuery("PRAGMA journal_mode").use { r -> r.next(); r.getString(1) } }
        })
        again.driver.close()
    }

    @Test
    fun aCorruptFileIsMovedAsideAndANewOneOpened() {
        Files.createDirectories(file().parent)
        // 4096 bytes of a repeating pattern that is not a database; the same array is later
        // compared byte for byte with the moved-aside file.
        val junk = ByteArray(4096) { (it % 251).toByte() }
        Files.write(file(), junk)
        val s = open()
        assertEquals(DesktopStore.Mode.FILE to "corrupt-moved", s.mode to s.reason)
        assertTrue(junk.contentEquals(Files.readAllBytes(file(DesktopStore.CORRUPT_NAME))))
        s.store.putSetting(a, "k", "v", false)
        assertEquals("v", s.store.setting(a, "k"))
        s.driver.close()
    }

    @Test
    fun aNewerSchemaIsLeftAloneAndTheSessionRunsInMemory() {
        Files.createDirectories(file().parent)
        // A user_version above the store's own marks the schema as newer than it knows.
        DriverManager.getConnection("jdbc:sqlite:${file()}").use { c -> c.createStatement().use { it.execute("PRAGMA user_version = 99") } }
        val s = open()
        assertEquals(DesktopStore.Mode.MEMORY to "newer", s.mode to s.reason)
        s.store.putSetting(a, "k", "v", false)
        assertEquals("v", s.store.setting(a, "k"))
        // The file keeps version 99 and, unlike the corrupt case, is not moved aside.
        assertEquals(99L, sql("PRAGMA user_version"))
        assertFalse(Files.exists(file(DesktopStore.CORRUPT_NAME)))
    }

    @Test
    fun playSinkRecordsThePlayAndTellsOnlyACommittedOne() {
        val s = open()
        val item = PlayableItem("radio:x", PlayableKind.RADIO, "X", null, AudioTestMedia.url("https://radio.example/x"))
        var recorded = 0
        val lines = ArrayList<String>()
        // The executor argument runs each task inline, so the play is recorded before the asserts
        // read the unsent count.
        desktopPlaySink({ s.store }, { a }, { recorded++ }, { it.run() }, { lines += it })(item, 5L)
        assertEquals(1 to 1L, recorded to s.store.unsentCount(a))
        s.driver.close()
        // The store supplier throws here, so the callback does not run, recorded stays at 1 and
        // the line reports FAILED.
        desktopPlaySink({ error("no store") }, { a }, { recorded++ }, { it.run() }, { lines += it })(item, 6L)
        assertEquals(1, recorded)
        assertEquals(listOf("history recorded kind=RADIO result=COMMITTED", "history recorded kind=RADIO result=FAILED"), lines)
    }

    @Test
    fun persistedHomeSettingsReadOnceAndWriteThroughIo() {
        val reads = ArrayList<String>()
        val inner = object : HomeSettings {
            val map = HashMap<String, String>()
            // Each call to inner is logged in reads, so the test can see how often the wrapper
            // reached through.
            override fun get(key: String): String? = map[key].also { reads += key }
            override fun put(key: String, value: String) { map[key] = value }
            override fun bookPosition(bookId: String): StoredPosition? = null
        }
        val io = ArrayList<Runnable>()
        // Write tasks are collected rather than run, so the test chooses when they reach inner.
        val settings = PersistedHomeSettings(inner, { io += it })
        assertEquals(null, settings.get("wave"))
        assertEquals(null, settings.get("wave"))
        settings.put("wave", "w1")
        assertEquals("w1", settings.get("wave"))
        // The second get and the get after put were answered without touching inner.
        assertEquals(listOf("wave"), reads)
        assertEquals(null, inner.map["wave"])
        io.forEach { it.run() }
        assertEquals("w1", inner.map["wave"])
    }
}
