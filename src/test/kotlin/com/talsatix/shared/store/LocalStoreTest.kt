/*
 * Drives LocalStore on private in-memory SQLite databases, since the JDBC URL names no file, to
 * check that settings, library rows, plays, positions, downloads and the auto-download ledger stay
 * separate per account, and that writes meant for sync are queued as unsent changes. The clock
 * reads the mutable now, so the test controls every stored timestamp, and the change callback only
 * counts notifications. A second store on its own driver plays another device that receives the
 * changes.
 */
package com.talsatix.shared.store

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.desktop.audio.AudioTestMedia.url
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.store.db.TalsaTixDatabase
import java.util.Properties
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LocalStoreTest {
    private val a = AccountId("a")
    private val b = AccountId("b")
    /**
     * The clock returns this as wall time; tests bump it between writes and read it back as a
     * position's timestamp.
     */
    private var now = 1_000L
    /**
     * The store's change callback increments this; three setting writes, of which one is synced,
     * are expected to leave it at 1.
     */
    private var changes = 0
    private val clock = object : StoreClock { override fun wallMs() = now }
    private val driver = JdbcSqliteDriver("jdbc:sqlite:", Properties(), TalsaTixDatabase.Schema)
    private val store = LocalStore(driver, clock, jdbcDiskFullProbe, Random(1)) { changes++ }

    /**
     * The show argument lands in the ref and is read back as a download's parentId.
     */
    private fun episode(id: String, show: String = "show1") = PlayableItem(
        id = id, kind = PlayableKind.PODCAST_EPISODE, title = "T $id", subtitle = null,
        source = url("https://media.example/$id.mp3"),
        ref = PlayRef(RecordKind.EPISODE, id, show, "pod", "ep-$id"), durationMs = 60_000,
    )

    @Test
    fun settingsArePerAccountAndOnlySyncedOnesAreQueued() {
        assertEquals(WriteResult.COMMITTED, store.putSetting(AccountId.DEVICE, "autodl.on", "1", false))
        store.putSetting(a, "playback.speed", "1.5", false)
        // Rewriting the key with the sync flag on replaces the value, and this is the only one of
        // the three writes counted as unsent.
        store.putSetting(a, "playback.speed", "2.0", true)
        assertEquals("1", store.setting(AccountId.DEVICE, "autodl.on"))
        assertEquals("2.0", store.setting(a, "playback.speed"))
        assertNull(store.setting(b, "playback.speed"))
        assertEquals(1L, store.unsentCount(a))
        assertEquals(1, changes)
        // A failed write is reported, as DISK_FULL when the probe says so.
        val full = LocalStore(driver, clock, { true }, Random(1))
        // Closing the shared driver makes later writes on both stores fail, so the two results
        // differ only by the probe each store was given.
        driver.close()
        assertEquals(WriteResult.FAILED, store.putSetting(a, "k", "v", false))
        assertEquals(WriteResult.DISK_FULL, full.putSetting(a, "k", "v", false))
    }

    @Test
    fun libraryRowsKeepTheirPlaceAndAreRemoved() {
        store.putLibraryRow(a, LibraryList.SUBSCRIPTION, LibraryRow("s1", RecordKind.SHOW, "one", "One"))
        now++
        store.putLibraryRow(a, LibraryList.SUBSCRIPTION, LibraryRow("s2", RecordKind.SHOW, null, null))
        now++
        store.putLibraryRow(a, LibraryList.SUBSCRIPTION, LibraryRow("s1", RecordKind.SHOW, "one", "One again"))
        assertEquals(
            listOf(LibraryRow("s1", RecordKind.SHOW, "one", "One again"), LibraryRow("s2", RecordKind.SHOW, null, null)),
            store.libraryRows(a, LibraryList.SUBSCRIPTION),
        )
        assertEquals(emptyList(), store.libraryRows(b, LibraryList.SUBSCRIPTION))
        store.removeLibraryRow(a, LibraryList.SUBSCRIPTION, "s1")
        assertEquals(listOf("s2"), store.libraryRows(a, LibraryList.SUBSCRIPTION).map { it.id })
        // Four writes touching two row ids leave two unsent changes.
        assertEquals(2L, store.unsentCount(a))
        // Another device that applies the changes gets the rows as they are here, artwork too.
        store.putLibraryRow(a, LibraryList.SUBSCRIPTION, LibraryRow("s3", RecordKind.SHOW, "three", "Three", "https://img.example/3.png"))
        val other = LocalStore(JdbcSqliteDriver("jdbc:sqlite:", Properties(), TalsaTixDatabase.Schema), clock, jdbcDiskFullProbe, Random(2))
        other.applyRemote(a, store.unsentChanges(a))
        // Equality includes the artwork URL carried by s3.
        assertEquals(store.libraryRows(a, LibraryList.SUBSCRIPTION), other.libraryRows(a, LibraryList.SUBSCRIPTION))
    }

    @Test
    fun playsAndPositions() {
        assertEquals(WriteResult.COMMITTED, store.recordPlay(a, episode("e1"), 500))
        // Plays are not merged, so two plays of the same episode queue two changes.
        assertEquals(WriteResult.COMMITTED, store.recordPlay(a, episode("e1"), 900))
        assertEquals(2L, store.unsentCount(a))
        store.putPosition(a, PositionInput(RecordKind.EPISODE, "e1", 30_000, 60_000, false))
        store.putPosition(a, PositionInput(RecordKind.EPISODE, "e2", 60_000, 60_000, true))
        store.putPosition(b, PositionInput(RecordKind.EPISODE, "e3", 60_000, null, true))
        assertEquals(
            StoredPosition(PositionInput(RecordKind.EPISODE, "e1", 30_000, 60_000, false), now),
            store.positionOf(a, RecordKind.EPISODE, "e1"),
        )
        // Kind is part of the key, so the same id as a station finds nothing.
        assertNull(store.positionOf(a, RecordKind.STATION, "e1"))
        // e3 is completed only for account b and e1 is not completed, so a gets just e2.
        assertEquals(setOf("e2"), store.completedEpisodes(a, listOf("e1", "e2", "e3")))
        assertEquals(emptySet(), store.completedEpisodes(a, emptyList()))
    }

    @Test
    fun downloadRowsStatesAndTheAutoLedger() {
        val e1 = episode("e1")
        assertEquals(DownloadAdd.QUEUED, store.putDownload(a, e1, 10))
        // Only this AUTO download, not e1, is later reported by autoUnfinished.
        assertEquals(DownloadAdd.QUEUED, store.putDownload(a, episode("e2", "show2"), 20, DownloadOrigin.AUTO))
        // Account b gets its own row for the same episode.
        assertEquals(DownloadAdd.QUEUED, store.putDownload(b, e1, 30))
        assertEquals(DownloadAdd.ALREADY, store.putDownload(a, e1, 40))
        assertEquals(listOf("e1", "e2"), store.downloads(a).map { it.item.id })
        assertEquals(e1, store.downloadOf(a, "e1")?.item)
        assertEquals("show2", store.downloadOf(a, "e2")?.parentId)
        // The state is the shared file's, so both accounts' rows follow it.
        store.markDownload("e1", DownloadState.FAILED, DownloadFailure.SOURCE, bytesDone = 5, bytesTotal = 9)
        val failed = store.downloadOf(b, "e1")!!
        assertEquals(listOf(DownloadState.FAILED, DownloadFailure.SOURCE, 5L, 9L),
            listOf(failed.state, failed.failure, failed.bytesDone, failed.bytesTotal))
        // Adding again after a failure requeues the row and moves it after e2.
        assertEquals(DownloadAdd.REQUEUED, store.putDownload(a, e1, 50))
        assertEquals(listOf("e2", "e1"), store.downloads(a).map { it.item.id })
        // Item updates, like state changes, take no account and reach every account's row.
        store.updateDownloadItem(e1.copy(title = "fresh"))
        assertEquals("fresh", store.downloadOf(b, "e1")?.item?.title)
        // With null every account is scanned, and a's AUTO download e2 is the only one listed.
        assertEquals(listOf(a to "e2"), store.autoUnfinished(null))
        assertEquals(emptyList(), store.autoUnfinished(b))
        store.removeDownloads(a, listOf("e1", "e2"))
        // Once a removes both, e1 is owned only by b and e2 by nobody, so e2 drops out.
        assertEquals(mapOf("e1" to setOf(b)), store.ownedDownloads())

        // Ledger trace: show1 gets x1, x2 and x3 and show2 gets y1; unmarking drops x3, and
        // pruning show1 to keep x2 drops x1.
        store.markAutoSeen(a, "show1", listOf("x1", "x2", "x3"), 1)
        store.markAutoSeen(a, "show2", listOf("y1"), 1)
        store.unmarkAutoSeen(a, "x3")
        store.pruneAutoSeen(a, "show1", setOf("x2"))
        assertEquals(setOf("x2", "y1"), store.autoSeen(a))
        // Keeping only show2 drops show1's x2; an empty keep set then clears the ledger.
        store.pruneAutoSeenShows(a, setOf("show2"))
        assertEquals(setOf("y1"), store.autoSeen(a))
        store.pruneAutoSeenShows(a, emptySet())
        assertEquals(emptySet(), store.autoSeen(a))
    }

    @Test
    fun deleteAccountWipesOnlyThatAccount() {
        // Both accounts get one record of each kind, so the deletion's reach can be checked
        // against b and the device setting.
        for (acct in listOf(a, b)) {
            store.putSetting(acct, "k", "v", true)
            store.putLibraryRow(acct, LibraryList.SUBSCRIPTION, LibraryRow("s1", RecordKind.SHOW, "one", "One"))
            store.recordPlay(acct, episode("e1"), 1)
            store.putPosition(acct, PositionInput(RecordKind.EPISODE, "e1", 1, null, true))
            store.putDownload(acct, episode("e1"), 1, DownloadOrigin.AUTO)
            store.markAutoSeen(acct, "show1", listOf("e1"), 1)
        }
        store.putSetting(AccountId.DEVICE, "autodl.on", "1", false)
        assertEquals(WriteResult.COMMITTED, store.deleteAccount(a))
        assertNull(store.setting(a, "k"))
        assertEquals(emptyList(), store.libraryRows(a, LibraryList.SUBSCRIPTION))
        assertNull(store.positionOf(a, RecordKind.EPISODE, "e1"))
        assertEquals(emptyList(), store.downloads(a))
        assertEquals(emptySet(), store.autoSeen(a))
        assertEquals(0L, store.unsentCount(a))
        assertEquals("v", store.setting(b, "k"))
        assertEquals(1, store.libraryRows(b, LibraryList.SUBSCRIPTION).size)
        assertEquals(setOf("e1"), store.completedEpisodes(b, listOf("e1")))
        assertEquals(mapOf("e1" to setOf(b)), store.ownedDownloads())
        assertEquals(setOf("e1"), store.autoSeen(b))
        // b's own writes stay queued after a is deleted.
        assertEquals(4L, store.unsentCount(b))
        assertEquals("1", store.setting(AccountId.DEVICE, "autodl.on"))
    }
}
