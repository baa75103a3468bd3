/*
 * Reads and writes per-account rows with plain SQL through the SQLDelight driver. Every write the
 * server should see runs through write, which wraps the block in one transaction, turns an
 * exception into DISK_FULL or FAILED by the probe and then notifies the listener; inside the
 * block, pending notes the entity and key, never the value. unsentChanges later reads each noted
 * record as it is then (recordJson), markSent clears the notes that were not touched again, and
 * applyRemote writes the server's records (applyRecord) except where a local note waits. Playable
 * items are kept as JSON by itemJson and read back by itemOf.
 */
package com.talsatix.shared.store

import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.SavedItem
import com.talsatix.shared.library.SavedKind
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.store.db.Source_feed
import com.talsatix.shared.store.db.TalsaTixDatabase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlin.random.Random

/**
 * The local store: settings per account (and per device under [AccountId.DEVICE]), library
 * lists, plays and listening positions, downloads, the auto-download seen ledger, followed feeds,
 * remembered radio-browser stations and the changes not yet sent to the server. Values always go
 * into the SQL as parameters.
 *
 * A change that the server should take is queued in `pending_change` (never for the device
 * library, which does not sync) and, once committed, told to [listener].
 */
class LocalStore(
    driver: SqlDriver,
    private val clock: StoreClock,
    private val probe: DiskFullProbe,
    private val random: Random,
    private val listener: StoreListener = StoreListener { },
) {
    // All SQL below runs through this handle, and write, putDownload, markAutoSeen, markSent and
    // applyRemote use its transactions.
    private val db = TalsaTixDatabase(driver)

    // ---- settings ----------------------------------------------------------------------------

    fun setting(account: AccountId, key: String): String? =
        query("SELECT value FROM setting WHERE account = ? AND key = ?", account.value, key) { it.getString(0) }
            .firstOrNull()

    /**
     * Writes a setting; [sync] queues it for the server. A value that is already there is left and
     * queues nothing (a store that can't be read goes on to the write, which reports the failure).
     */
    fun putSetting(account: AccountId, key: String, value: String, sync: Boolean): WriteResult =
        if (runCatching { setting(account, key) }.getOrNull() == value) WriteResult.COMMITTED else write(account, sync) {
        // INSERT OR REPLACE overwrites the row that conflicts on the table's key, so writing a key
        // again updates its value and time.
        exec(
            "INSERT OR REPLACE INTO setting (account, key, value, updated_at_ms) VALUES (?, ?, ?, ?)",
            account.value, key, value, clock.wallMs(),
        )
        // Only the key is queued; recordJson reads the value at send time, so several writes
        // before a send go out as the latest value alone. The note is in the same transaction as
        // the row, so both commit or neither.
        if (sync) pending(account, "setting", key)
    }

    // ---- library lists -----------------------------------------------------------------------

    /** The list's rows, oldest first. */
    fun libraryRows(account: AccountId, list: LibraryList): List<LibraryRow> = query(
        "SELECT id, kind, slug, title, artwork FROM library_row WHERE account = ? AND list = ? ORDER BY added_at_ms, id",
        account.value, list.name,
    ) { LibraryRow(it.getString(0)!!, RecordKind.valueOf(it.getString(1)!!), it.getString(2), it.getString(3), it.getString(4)) }

    /** Adds [row] to the list, or updates it in place and keeps its place. */
    fun putLibraryRow(account: AccountId, list: LibraryList, row: LibraryRow): WriteResult = write(account, true) {
        // On conflict the row's fields are updated but added_at_ms is not, so it keeps its first
        // time and its place in libraryRows' order.
        exec(
            """INSERT INTO library_row (account, list, id, kind, slug, title, artwork, added_at_ms) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT (account, list, id) DO UPDATE SET kind = excluded.kind, slug = excluded.slug, title = excluded.title,
               artwork = excluded.artwork""",
            account.value, list.name, row.id, row.kind.name, row.slug, row.title, row.artwork, clock.wallMs(),
        )
        // The key is "LIST:id", e.g. "STATION:a:b" for id "a:b"; recordJson and applyRecord split
        // at the first colon only, so ids may hold colons.
        pending(account, "library", "${list.name}:${row.id}")
    }

    // A removal queues the same key as an add; at send time recordJson finds no row and the change
    // goes out with a null value, which applyRecord on the other side reads as a delete.
    fun removeLibraryRow(account: AccountId, list: LibraryList, id: String): WriteResult = write(account, true) {
        exec("DELETE FROM library_row WHERE account = ? AND list = ? AND id = ?", account.value, list.name, id)
        pending(account, "library", "${list.name}:$id")
    }

    // ---- plays and positions -----------------------------------------------------------------

    /** Records one play of [item] in the account's history. */
    fun recordPlay(account: AccountId, item: PlayableItem, startedAtMs: Long): WriteResult = write(account, true) {
        // A random 64-bit number as unsigned hex, padded to 16 digits: -1 gives
        // "ffffffffffffffff", 255 gives "00000000000000ff".
        val playId = random.nextLong().toULong().toString(16).padStart(16, '0')
        exec(
            "INSERT INTO play (play_id, account, item_id, item, started_at_ms) VALUES (?, ?, ?, ?, ?)",
            playId, account.value, item.id, itemJson(item), startedAtMs,
        )
        // Plays are keyed by the play id alone, with no colon part.
        pending(account, "play", playId)
    }

    /** The account's latest plays, newest first, as (item, started at). */
    fun recentPlays(account: AccountId, limit: Long): List<Pair<PlayableItem, Long>> = query(
        "SELECT item, started_at_ms FROM play WHERE account = ? ORDER BY started_at_ms DESC LIMIT ?",
        account.value, limit,
    ) { c -> itemOf(c.getString(0)!!)?.let { it to c.getLong(1)!! } }.filterNotNull()

    // ---- saved episodes and bookmarks --------------------------------------------------------

    /** The account's saved items, newest first. */
    fun savedItems(account: AccountId): List<SavedItem> = query(
        "SELECT kind, id, item, note, position_ms, added_at_ms FROM saved WHERE account = ? ORDER BY added_at_ms DESC, id",
        account.value,
    ) { c ->
        itemOf(c.getString(2)!!)?.let {
            // The note and position may be null; kind, id and added time are required.
            SavedItem(SavedKind.valueOf(c.getString(0)!!), c.getString(1)!!, it, c.getString(3), c.getLong(4), c.getLong(5)!!)
        }
    }.filterNotNull()

    // The whole row is replaced, and added_at_ms comes from the caller, not the clock.
    fun putSaved(account: AccountId, saved: SavedItem): WriteResult = write(account, true) {
        exec(
            """INSERT OR REPLACE INTO saved (account, kind, id, item, note, position_ms, added_at_ms)
               VALUES (?, ?, ?, ?, ?, ?, ?)""",
            account.value, saved.kind.name, saved.id, itemJson(saved.item), saved.note, saved.positionMs, saved.addedAtMs,
        )
        pending(account, "saved", "${saved.kind.name}:${saved.id}")
    }

    fun removeSaved(account: AccountId, kind: SavedKind, id: String): WriteResult = write(account, true) {
        exec("DELETE FROM saved WHERE account = ? AND kind = ? AND id = ?", account.value, kind.name, id)
        pending(account, "saved", "${kind.name}:$id")
    }

    // updated_at_ms is the store's clock at the write, not a time from the input.
    fun putPosition(account: AccountId, input: PositionInput): WriteResult = write(account, true) {
        exec(
            """INSERT OR REPLACE INTO position (account, kind, id, position_ms, duration_ms, completed, updated_at_ms)
               VALUES (?, ?, ?, ?, ?, ?, ?)""",
            account.value, input.kind.name, input.id, input.positionMs, input.durationMs, input.completed, clock.wallMs(),
        )
        pending(account, "position", "${input.kind.name}:${input.id}")
    }

    // completed is stored as an integer and read back as true only when it is 1.
    fun positionOf(account: AccountId, kind: RecordKind, id: String): StoredPosition? = query(
        """SELECT position_ms, duration_ms, completed, updated_at_ms FROM position
           WHERE account = ? AND kind = ? AND id = ?""",
        account.value, kind.name, id,
    ) { StoredPosition(PositionInput(kind, id, it.getLong(0)!!, it.getLong(1), it.getLong(2) == 1L), it.getLong(3)!!) }
        .firstOrNull()

    /** Those of the episode [ids] (item ids) that the account finished; positions are kept under the episode's own id. */
    fun completedEpisodes(account: AccountId, ids: List<String>): Set<String> {
        // With no ids there is nothing to look up, so no query runs.
        if (ids.isEmpty()) return emptySet()
        // Maps the key kept in position (the item id without what playableId gives for an episode
        // with an empty id) back to the item id; an id without that prefix is looked up as it is,
        // and duplicate ids collapse to one.
        val byKey = ids.associateBy { it.removePrefix(playableId(PlayableKind.PODCAST_EPISODE, "")) }
        return query(
            "SELECT id FROM position WHERE account = ? AND kind = ? AND completed = 1 AND id IN (${marks(byKey.size)})",
            account.value, RecordKind.EPISODE.name, *byKey.keys.toTypedArray(),
        ) { byKey.getValue(it.getString(0)!!) }.toSet()
    }

    // ---- the play queue ----------------------------------------------------------------------

    /** Keeps the account's play queue for the next start, in the setting [QUEUE_SETTING]; it syncs. */
    fun putQueue(account: AccountId, items: List<PlayableItem>): WriteResult =
        putSetting(account, QUEUE_SETTING, items.joinToString(",", "[", "]") { itemJson(it) }, true)

    /** The kept queue; items that no longer parse are left out. */
    fun queueOf(account: AccountId): List<PlayableItem> {
        // No stored queue gives an empty one.
        val json = setting(account, QUEUE_SETTING) ?: return emptyList()
        // Each array element is turned back into JSON text for itemOf; an item whose href is not a
        // safe media URL is left out, but any exception (a setting that is not an array, an item
        // without id) empties the whole result.
        return runCatching { Json.parseToJsonElement(json).jsonArray.mapNotNull { itemOf(it.toString()) } }.getOrDefault(emptyList())
    }

    // ---- downloads ---------------------------------------------------------------------------

    /** The account's downloads, oldest first. */
    fun downloads(account: AccountId): List<DownloadRow> =
        query("$DOWNLOAD_COLUMNS WHERE account = ? ORDER BY added_at_ms, item_id", account.value, row = ::downloadRow)
            .filterNotNull()

    // Null both when no row exists and when the row's stored item no longer parses.
    fun downloadOf(account: AccountId, itemId: String): DownloadRow? =
        query("$DOWNLOAD_COLUMNS WHERE account = ? AND item_id = ?", account.value, itemId, row = ::downloadRow)
            .firstOrNull()

    /** Every downloaded or queued item id with the accounts that own it. */
    fun ownedDownloads(): Map<String, Set<AccountId>> =
        query("SELECT item_id, account FROM download") { it.getString(0)!! to AccountId(it.getString(1)!!) }
            .groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }

    /**
     * Queues [item] for the account: a new row is QUEUED, a FAILED one is requeued at the end
     * (REQUEUED), any other is left as it is (ALREADY).
     */
    fun putDownload(
        account: AccountId,
        item: PlayableItem,
        nowMs: Long,
        origin: DownloadOrigin = DownloadOrigin.MANUAL,
    ): DownloadAdd = db.transactionWithResult {
        // The state is read inside the same transaction as the write that follows, so the branch
        // chosen matches the row written.
        val state = query("SELECT state FROM download WHERE account = ? AND item_id = ?", account.value, item.id) {
            it.getString(0)
        }.firstOrNull()
        // null means no row yet; only FAILED rows are requeued, and QUEUED, DONE or any other
        // state leaves the row alone.
        when (state) {
            // A new row starts with no bytes done, an unknown total, and the item's parent id when
            // it has a ref.
            null -> DownloadAdd.QUEUED.also {
                exec(
                    """INSERT INTO download (account, item_id, item, state, failure, bytes_done, bytes_total,
                       added_at_ms, origin, parent_id) VALUES (?, ?, ?, ?, ?, 0, NULL, ?, ?, ?)""",
                    account.value, item.id, itemJson(item), DownloadState.QUEUED.name, DownloadFailure.NONE.name,
                    nowMs, origin.name, item.ref?.parentId,
                )
            }
            // Requeuing sets added_at_ms to now, which moves the row to the end of downloads'
            // oldest-first order; bytes_done and bytes_total are kept.
            DownloadState.FAILED.name -> DownloadAdd.REQUEUED.also {
                exec(
                    "UPDATE download SET state = ?, failure = ?, added_at_ms = ? WHERE account = ? AND item_id = ?",
                    DownloadState.QUEUED.name, DownloadFailure.NONE.name, nowMs, account.value, item.id,
                )
            }
            else -> DownloadAdd.ALREADY
        }
    }

    // Downloads are never queued for the server: no download call notes a pending change or
    // notifies the listener.
    fun removeDownloads(account: AccountId, itemIds: List<String>) {
        if (itemIds.isEmpty()) return
        // marks builds one placeholder per id, e.g. 3 ids give "?, ?, ?".
        exec("DELETE FROM download WHERE account = ? AND item_id IN (${marks(itemIds.size)})", account.value, *itemIds.toTypedArray())
    }

    /** Sets the transfer state of [itemId] in every account's row: the file is shared. */
    fun markDownload(itemId: String, state: DownloadState, failure: DownloadFailure, bytesDone: Long, bytesTotal: Long?) {
        // No account filter: every account's row for this item id gets the same state and byte
        // counts.
        exec(
            "UPDATE download SET state = ?, failure = ?, bytes_done = ?, bytes_total = ? WHERE item_id = ?",
            state.name, failure.name, bytesDone, bytesTotal, itemId,
        )
    }

    /** Replaces the stored item (a re-resolved enclosure) in every row of its id. */
    fun updateDownloadItem(item: PlayableItem) {
        // Like markDownload, this changes the rows of every account holding the id.
        exec("UPDATE download SET item = ? WHERE item_id = ?", itemJson(item), item.id)
    }

    /** Auto downloads not yet DONE, as (account, item id), of [account] or of all accounts when null. */
    fun autoUnfinished(account: AccountId?): List<Pair<AccountId, String>> = query(
        "SELECT account, item_id FROM download WHERE origin = ? AND state <> ? AND (? IS NULL OR account = ?)",
        DownloadOrigin.AUTO.name, DownloadState.DONE.name, account?.value, account?.value,
    ) { AccountId(it.getString(0)!!) to it.getString(1)!! }

    // ---- the auto-download seen ledger -------------------------------------------------------

    /** Episode ids the auto-downloader already picked for the account. */
    fun autoSeen(account: AccountId): Set<String> =
        query("SELECT episode_id FROM auto_seen WHERE account = ?", account.value) { it.getString(0)!! }.toSet()

    // One transaction, so all episode ids are marked or none; marking one again refreshes its
    // at_ms.
    fun markAutoSeen(account: AccountId, podcastId: String, episodeIds: List<String>, nowMs: Long) = db.transaction {
        for (id in episodeIds) {
            exec(
                "INSERT OR REPLACE INTO auto_seen (account, podcast_id, episode_id, at_ms) VALUES (?, ?, ?, ?)",
                account.value, podcastId, id, nowMs,
            )
        }
    }

    // Removes the episode from the account's ledger in every show.
    fun unmarkAutoSeen(account: AccountId, episodeId: String) {
        exec("DELETE FROM auto_seen WHERE account = ? AND episode_id = ?", account.value, episodeId)
    }

    /** Keeps only the [keep] episodes in the show's ledger. */
    fun pruneAutoSeen(account: AccountId, podcastId: String, keep: Set<String>) {
        // An empty keep gives "NOT IN ()", which SQLite accepts and which matches every row, so
        // the show's whole ledger goes.
        exec(
            "DELETE FROM auto_seen WHERE account = ? AND podcast_id = ? AND episode_id NOT IN (${marks(keep.size)})",
            account.value, podcastId, *keep.toTypedArray(),
        )
    }

    /** Keeps only the [keepShows] shows' ledgers. */
    fun pruneAutoSeenShows(account: AccountId, keepShows: Set<String>) {
        // As in pruneAutoSeen, an empty keepShows clears the account's whole ledger.
        exec(
            "DELETE FROM auto_seen WHERE account = ? AND podcast_id NOT IN (${marks(keepShows.size)})",
            account.value, *keepShows.toTypedArray(),
        )
    }

    // ---- followed feeds and remembered stations ----------------------------------------------

    fun sourceFeeds(account: AccountId): List<Source_feed> = query(
        "SELECT account, feed_url, podcast_id, next_due_at_ms FROM source_feed WHERE account = ? ORDER BY next_due_at_ms",
        account.value,
    ) { Source_feed(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!, it.getLong(3)!!) }

    /** Keeps a followed feed; a new one is queued for the server (a read's next due time is not). */
    fun putSourceFeed(feed: Source_feed): WriteResult {
        // Whether the feed is new is read before the write's transaction; only a new address is
        // queued and notifies the listener, so a refresh's next due time stays local.
        val account = AccountId(feed.account)
        val fresh = sourceFeeds(account).none { it.feed_url == feed.feed_url }
        return write(account, fresh) {
            exec(
                "INSERT OR REPLACE INTO source_feed (account, feed_url, podcast_id, next_due_at_ms) VALUES (?, ?, ?, ?)",
                feed.account, feed.feed_url, feed.podcast_id, feed.next_due_at_ms,
            )
            // The feed is keyed by its address; the podcast id travels as the value.
            if (fresh) pending(account, "feed", feed.feed_url)
        }
    }

    /** Keeps a radio-browser station on this device; the newest is listed first by [rbStations]. */
    fun rememberRbStation(station: RbStation) {
        // Not per account and not through write: a failure throws to the caller, and nothing is
        // queued. Remembering a station again refreshes at_ms, which moves it to the top of
        // rbStations.
        exec(
            """INSERT OR REPLACE INTO rb_station (uuid, name, url, favicon, country_code, tags, at_ms)
               VALUES (?, ?, ?, ?, ?, ?, ?)""",
            station.uuid, station.name, station.url, station.favicon, station.countryCode, station.tags, clock.wallMs(),
        )
    }

    // Newest remembered first, for every account alike.
    fun rbStations(): List<RbStation> = query(
        "SELECT uuid, name, url, favicon, country_code, tags FROM rb_station ORDER BY at_ms DESC",
    ) { RbStation(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!, it.getString(3), it.getString(4), it.getString(5)) }

    // ---- the account as a whole --------------------------------------------------------------

    /** Local changes of the account that the server has not taken yet. */
    fun unsentCount(account: AccountId): Long =
        query("SELECT count(*) FROM pending_change WHERE account = ?", account.value) { it.getLong(0)!! }.first()

    /** Deletes every row of the account, in one transaction. */
    fun deleteAccount(account: AccountId): WriteResult = write(account, false) {
        // Each listed table, pending_change included, is emptied for the account in one
        // transaction; an exception on any table rolls all back. queued is false, so the listener
        // is not told.
        for (table in ACCOUNT_TABLES) exec("DELETE FROM $table WHERE account = ?", account.value)
    }

    // ---- sync ----------------------------------------------------------------------------------

    /** The account's unsent changes, each with the record as it is now. */
    fun unsentChanges(account: AccountId): List<StoreChange> =
        query("SELECT entity, key, at_ms FROM pending_change WHERE account = ? ORDER BY at_ms", account.value) {
            // Oldest first; a record that is gone, or whose entity recordJson does not know, gets
            // a null value.
            Triple(it.getString(0)!!, it.getString(1)!!, it.getLong(2)!!)
        }.map { (entity, key, at) -> StoreChange(entity, key, recordJson(account, entity, key), at) }

    /** Drops the pending rows of [sent], unless the record changed again after it was read. */
    fun markSent(account: AccountId, sent: List<StoreChange>) = db.transaction {
        // at_ms <= the read time keeps a note written again later: read at 100 and sent, written
        // again at 120, the note now holds 120 and stays for the next send.
        for (c in sent) {
            exec(
                "DELETE FROM pending_change WHERE account = ? AND entity = ? AND key = ? AND at_ms <= ?",
                account.value, c.entity, c.key, c.atMs,
            )
        }
    }

    /**
     * Writes changes that came from the server, without queueing them back; a record with an
     * unsent local change keeps the local one. Returns the entities that changed.
     */
    fun applyRemote(account: AccountId, changes: List<StoreChange>): Set<String> = db.transactionWithResult {
        // Entity names of the changes actually written; a change refused by applyRecord is not
        // counted.
        val applied = HashSet<String>()
        for (c in changes) {
            val unsent = query(
                "SELECT count(*) FROM pending_change WHERE account = ? AND entity = ? AND key = ?",
                account.value, c.entity, c.key,
            ) { it.getLong(0)!! }.first() > 0
            // A key with a waiting local note is skipped, so the local value wins and goes out on
            // the next send.
            if (!unsent && applyRecord(account, c)) applied += c.entity
        }
        applied
    }

    // The record of one pending key as JSON text, or null when no row is found. Library, position
    // and saved keys are split at the first colon; setting, play and feed keys are used whole.
    private fun recordJson(account: AccountId, entity: String, key: String): String? {
        val (head, tail) = key.substringBefore(':') to key.substringAfter(':')
        val a = account.value
        return when (entity) {
            "setting" -> query("SELECT value FROM setting WHERE account = ? AND key = ?", a, key) {
                buildJsonObject { put("value", it.getString(0)) }
            }
            "library" -> query(
                "SELECT kind, slug, title, added_at_ms, artwork FROM library_row WHERE account = ? AND list = ? AND id = ?", a, head, tail,
            ) {
                buildJsonObject {
                    // The added time goes with the row, so the receiving side can keep the list's
                    // order.
                    put("kind", it.getString(0)); put("slug", it.getString(1)); put("title", it.getString(2)); put("addedAtMs", it.getLong(3))
                    put("artwork", it.getString(4))
                }
            }
            "play" -> query("SELECT item, started_at_ms FROM play WHERE account = ? AND play_id = ?", a, key) {
                // The stored item is embedded as a JSON object, not as a string.
                buildJsonObject { put("item", Json.parseToJsonElement(it.getString(0)!!)); put("startedAtMs", it.getLong(1)) }
            }
            "position" -> query(
                "SELECT position_ms, duration_ms, completed, updated_at_ms FROM position WHERE account = ? AND kind = ? AND id = ?",
                a, head, tail,
            ) {
                buildJsonObject {
                    put("positionMs", it.getLong(0)); put("durationMs", it.getLong(1))
                    // completed goes out as a boolean made from the stored 0 or 1.
                    put("completed", it.getLong(2) == 1L); put("updatedAtMs", it.getLong(3))
                }
            }
            "saved" -> query(
                "SELECT item, note, position_ms, added_at_ms FROM saved WHERE account = ? AND kind = ? AND id = ?", a, head, tail,
            ) {
                buildJsonObject {
                    put("item", Json.parseToJsonElement(it.getString(0)!!)); put("note", it.getString(1))
                    put("positionMs", it.getLong(2)); put("addedAtMs", it.getLong(3))
                }
            }
            "feed" -> query("SELECT podcast_id FROM source_feed WHERE account = ? AND feed_url = ?", a, key) {
                // Only the podcast id is sent; the next due time stays on this machine.
                buildJsonObject { put("podcastId", it.getString(0)) }
            }
            else -> emptyList()
        }.firstOrNull()?.toString()
    }

    // Writes one server change: a null value deletes the record; a missing required field returns
    // false and writes nothing. Times absent from the value fall back to the change's atMs.
    private fun applyRecord(account: AccountId, c: StoreChange): Boolean {
        val (head, tail) = c.key.substringBefore(':') to c.key.substringAfter(':')
        val a = account.value
        // A value that is not a JSON object throws here.
        val o = c.value?.let { Json.parseToJsonElement(it).jsonObject }
        // Null when the field is missing or is not a whole number.
        fun long(k: String) = o?.get(k)?.jsonPrimitive?.longOrNull
        when (c.entity) {
            "setting" -> if (o == null) exec("DELETE FROM setting WHERE account = ? AND key = ?", a, c.key) else exec(
                "INSERT OR REPLACE INTO setting (account, key, value, updated_at_ms) VALUES (?, ?, ?, ?)",
                a, c.key, o.text("value") ?: return false, c.atMs,
            )
            "library" -> if (o == null) {
                exec("DELETE FROM library_row WHERE account = ? AND list = ? AND id = ?", a, head, tail)
            } else exec(
                "INSERT OR REPLACE INTO library_row (account, list, id, kind, slug, title, artwork, added_at_ms) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                a, head, tail, o.text("kind") ?: return false, o.text("slug"), o.text("title"), o.text("artwork"), long("addedAtMs") ?: c.atMs,
            )
            "play" -> if (o == null) exec("DELETE FROM play WHERE account = ? AND play_id = ?", a, c.key) else {
                // The item must be a JSON object; any other shape refuses the change.
                val item = o["item"]?.let { runCatching { it.jsonObject }.getOrNull() } ?: return false
                exec(
                    "INSERT OR REPLACE INTO play (play_id, account, item_id, item, started_at_ms) VALUES (?, ?, ?, ?, ?)",
                    c.key, a, item.text("id") ?: return false, item.toString(), long("startedAtMs") ?: c.atMs,
                )
            }
            "position" -> if (o == null) {
                // The position key is split into kind and id, as putPosition built it.
                exec("DELETE FROM position WHERE account = ? AND kind = ? AND id = ?", a, head, tail)
            } else exec(
                """INSERT OR REPLACE INTO position (account, kind, id, position_ms, duration_ms, completed, updated_at_ms)
                   VALUES (?, ?, ?, ?, ?, ?, ?)""",
                a, head, tail, long("positionMs") ?: return false, long("durationMs"),
                o["completed"]?.jsonPrimitive?.booleanOrNull ?: false, long("updatedAtMs") ?: c.atMs,
            )
            "saved" -> if (o == null) {
                exec("DELETE FROM saved WHERE account = ? AND kind = ? AND id = ?", a, head, tail)
            } else {
                // As for plays, a saved record needs an item object.
                val item = o["item"]?.let { runCatching { it.jsonObject }.getOrNull() } ?: return false
                exec(
                    """INSERT OR REPLACE INTO saved (account, kind, id, item, note, position_ms, added_at_ms)
                       VALUES (?, ?, ?, ?, ?, ?, ?)""",
                    a, head, tail, item.toString(), o.text("note"), long("positionMs"), long("addedAtMs") ?: c.atMs,
                )
            }
            "feed" -> if (o == null) exec("DELETE FROM source_feed WHERE account = ? AND feed_url = ?", a, c.key) else exec(
                "INSERT OR REPLACE INTO source_feed (account, feed_url, podcast_id, next_due_at_ms) VALUES (?, ?, ?, 0)",
                a, c.key, o.text("podcastId") ?: return false,
            )
            else -> return false
        }
        // Reached only after one of the known entities was written or deleted.
        return true
    }

    // ---- SQL helpers -------------------------------------------------------------------------

    private fun write(account: AccountId, queued: Boolean, block: () -> Unit): WriteResult {
        // An exception from the block leaves the transaction and is caught here, so no row or
        // pending note of the block is kept.
        val result = try {
            db.transaction { block() }
            WriteResult.COMMITTED
        } catch (e: Exception) {
            // The probe decides between a full disk and any other failure; either way the
            // exception goes no further.
            if (probe.isDiskFull(e)) WriteResult.DISK_FULL else WriteResult.FAILED
        }
        // The listener is told only after a commit, outside the transaction, for queued writes of
        // accounts other than the device library.
        if (result == WriteResult.COMMITTED && queued && account != AccountId.DEVICE) listener.changed()
        return result
    }

    // The device library never syncs, so it gets no note.
    private fun pending(account: AccountId, entity: String, key: String) {
        if (account == AccountId.DEVICE) return
        // An existing note for the same entity and key is replaced with the current time; markSent
        // compares against this time to keep notes written after a send was read.
        exec(
            "INSERT OR REPLACE INTO pending_change (account, entity, key, at_ms) VALUES (?, ?, ?, ?)",
            account.value, entity, key, clock.wallMs(),
        )
    }

    private fun exec(sql: String, vararg args: Any?) = db.exec(sql, *args)

    private fun <T> query(sql: String, vararg args: Any?, row: (SqlCursor) -> T): List<T> = db.select(sql, *args, row = row)

    // One "?" per value, comma-separated; zero gives an empty string.
    private fun marks(n: Int) = List(n) { "?" }.joinToString(", ")

    /** A row whose stored item no longer parses is skipped. */
    private fun downloadRow(c: SqlCursor): DownloadRow? {
        // A row whose item is gone from parsing is skipped; the enum columns must hold known names
        // or valueOf throws.
        val item = itemOf(c.getString(0)!!) ?: return null
        return DownloadRow(
            item = item,
            state = DownloadState.valueOf(c.getString(1)!!),
            failure = DownloadFailure.valueOf(c.getString(2)!!),
            bytesDone = c.getLong(3)!!,
            bytesTotal = c.getLong(4),
            addedAtMs = c.getLong(5)!!,
            origin = DownloadOrigin.valueOf(c.getString(6)!!),
            parentId = c.getString(7),
        )
    }

    // The item as a flat JSON object; null fields are written as JSON null and the ref fields
    // appear only when there is a ref.
    private fun itemJson(item: PlayableItem): String = buildJsonObject {
        put("id", item.id)
        put("kind", item.kind.name)
        put("title", item.title)
        put("subtitle", item.subtitle)
        // Only the href of the source is kept; itemOf checks it again on reading.
        put("href", item.source.href)
        put("artwork", item.artwork)
        put("durationMs", item.durationMs)
        put("stationSlug", item.stationSlug)
        item.ref?.let { ref ->
            put("refKind", ref.kind.name)
            put("refId", ref.id)
            put("refParentId", ref.parentId)
            put("podcastSlug", ref.podcastSlug)
            put("episodeSlug", ref.episodeSlug)
        }
    }.toString()

    // Null when the href is not a safe media URL; a missing id, kind or title throws instead.
    private fun itemOf(json: String): PlayableItem? {
        val o = Json.parseToJsonElement(json).jsonObject
        // Stored items pass the same media-URL check as new ones.
        val source = (parseSafeMediaUrl(o.text("href")) as? SafeMediaUrlResult.Ok)?.url ?: return null
        return PlayableItem(
            id = o.text("id")!!,
            kind = PlayableKind.valueOf(o.text("kind")!!),
            title = o.text("title")!!,
            subtitle = o.text("subtitle"),
            source = source,
            artwork = o.text("artwork"),
            ref = o.text("refKind")?.let {
                // With a refKind present, refId and refParentId are required and a missing one
                // throws.
                PlayRef(RecordKind.valueOf(it), o.text("refId")!!, o.text("refParentId")!!, o.text("podcastSlug"), o.text("episodeSlug"))
            },
            durationMs = o["durationMs"]?.jsonPrimitive?.longOrNull,
            stationSlug = o.text("stationSlug"),
        )
    }

    // Only string values count: JSON null or a number gives null, and an object or array throws.
    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.takeIf { it.isString }?.content

    private companion object {
        /**
         * The queue is an ordinary setting, so putQueue's sync sends it as a "setting" change
         * under this key.
         */
        const val QUEUE_SETTING = "playback.queue"
        /**
         * The column order matches the indices read in downloadRow.
         */
        const val DOWNLOAD_COLUMNS =
            "SELECT item, state, failure, bytes_done, bytes_total, added_at_ms, origin, parent_id FROM download"
        /**
         * deleteAccount puts these names straight into its SQL; every table here has an account
         * column, and rb_station, which has none, is absent.
         */
        val ACCOUNT_TABLES =
            listOf("setting", "library_row", "download", "auto_seen", "play", "position", "source_feed", "saved", "pending_change")
    }
}
