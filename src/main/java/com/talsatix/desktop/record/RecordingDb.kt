/*
 * Keeps schedules, recordings, markers and sleep gaps in one SQLite file through a single JDBC
 * connection that is opened lazily and then cached. Each public method is synchronized on the
 * instance and gets the connection through db(). On first use, db() creates any missing tables and
 * indexes and stamps user_version. If SQLite reports the file as unreadable, it moves the file
 * aside and retries once. Enums are stored as their names and booleans as 0/1 integers, and
 * scheduleOf and recordingOf map rows back into objects. close() drops the connection, and the
 * next call opens it again.
 */
package com.talsatix.desktop.record

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException

/**
 * SQLite ledger of recording schedules, recordings, their markers and sleep gaps.
 * Every write goes through here.
 */
class RecordingDb(private val file: Path) : AutoCloseable {

    /**
     * The cached connection. It is null before the first db() call and again after close().
     */
    private var conn: Connection? = null

    /**
     * Monitor locks are reentrant, so the synchronized public methods can call this without
     * deadlocking.
     */
    @Synchronized
    private fun db(): Connection {
        // Fast path: after the first successful open, every later call reuses the same connection.
        conn?.let { return it }
        // Only a file that SQLite reports as corrupt or not a database is moved aside and replaced
        // by an empty one. Other failures, including a ledger whose user_version is newer than
        // VERSION, propagate. A second failure from the retry propagates to the caller.
        val c = try {
            open()
        } catch (e: SQLException) {
            // SQLITE_CORRUPT (11) and SQLITE_NOTADB (26) are the only result codes treated as unreadable.
            if (e.errorCode != 11 && e.errorCode != 26) throw e
            // Unreadable → keep the bad file aside and start a fresh ledger.
            runCatching {
                // A failed move is swallowed, and the retry then opens the same path again.
                // REPLACE_EXISTING overwrites any earlier copy, so recordings.db becomes
                // recordings.db.bad and only the latest bad file is kept.
                Files.move(file, file.resolveSibling("${file.fileName}.bad"), StandardCopyOption.REPLACE_EXISTING)
            }
            // This opens either the fresh file left after the move or the same path if the move
            // failed.
            open()
        }
        conn = c
        return c
    }

    private fun open(): Connection {
        // The parent is null for a bare file name, so no directory is created in that case.
        file.parent?.let { Files.createDirectories(it) }
        val c = DriverManager.getConnection("jdbc:sqlite:$file")
        try {
            // A fresh file reads back 0 here, which is below VERSION, so the schema is created.
            val v = c.createStatement().use { st ->
                st.executeQuery("PRAGMA user_version").use { if (it.next()) it.getInt(1) else 0 }
            }
            // Example: a file stamped 2 while VERSION is 1 throws here. This is not an
            // SQLException, so db() does not move the file aside.
            if (v > VERSION) throw IllegalStateException("newer recordings.db ($v)")
            c.createStatement().use { st ->
                st.execute("PRAGMA synchronous=NORMAL")
                // Each CREATE uses IF NOT EXISTS, so running it on every open leaves existing
                // tables and their rows unchanged.
                st.execute(SCHEDULE)
                st.execute(RECORDING)
                st.execute(MARKER)
                st.execute(SLEEP_GAP)
                // Serves the state filter in recordings(state) and the state IN list in usedBytes.
                st.execute("CREATE INDEX IF NOT EXISTS recording_state ON recording(state)")
                // Matches the recording_id lookup and at_ms ordering in markers().
                st.execute("CREATE INDEX IF NOT EXISTS marker_rec ON marker(recording_id, at_ms)")
                // The version is stamped only after the schema succeeds, so a half-built file is
                // never marked current.
                st.execute("PRAGMA user_version=$VERSION")
            }
            return c
        } catch (t: Throwable) {
            // Closes the half-opened connection and then rethrows the original error unchanged.
            runCatching { c.close() }
            throw t
        }
    }

    // ---- schedule ----

    @Synchronized
    fun upsertSchedule(s: ScheduleRow) = db().prepareStatement(
        "INSERT OR REPLACE INTO schedule(id,account,station_id,station_slug,station_name,station_logo,zone," +
            "start_local,end_local,first_date,repeat,days,pad,name,show_id,opt_out,opt_out_checked_at," +
            "enabled,deleted,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
    ).use { p ->
        var i = 1
        // Parameters are bound in exactly the order of the column list. The last one (21,
        // updated_at) uses i without incrementing.
        p.setString(i++, s.id); p.setString(i++, s.account); p.setString(i++, s.stationId)
        p.setString(i++, s.stationSlug); p.setString(i++, s.stationName); p.setString(i++, s.stationLogo)
        p.setString(i++, s.zone); p.setString(i++, s.startLocal); p.setString(i++, s.endLocal)
        // repeat is stored by enum name, and scheduleOf reads it back with valueOf.
        p.setString(i++, s.firstDate); p.setString(i++, s.repeat.name); p.setInt(i++, s.days)
        p.setInt(i++, if (s.pad) 1 else 0); p.setString(i++, s.name); p.setString(i++, s.showId)
        p.setInt(i++, if (s.optOut) 1 else 0); p.setLong(i++, s.optOutCheckedAt)
        p.setInt(i++, if (s.enabled) 1 else 0); p.setInt(i++, if (s.deleted) 1 else 0)
        p.setLong(i++, s.createdAt); p.setLong(i, s.updatedAt)
        // OR REPLACE on the id primary key rewrites the whole row, so every column must be
        // supplied, even unchanged ones.
        p.executeUpdate()
    }.let {}

    /**
     * Soft-deleted schedules are hidden unless includeDeleted is set. Ties on created_at fall back
     * to id, so the order is stable.
     */
    @Synchronized
    fun schedules(account: String, includeDeleted: Boolean = false): List<ScheduleRow> =
        db().prepareStatement(
            "SELECT * FROM schedule WHERE account=?" + (if (includeDeleted) "" else " AND deleted=0") +
                " ORDER BY created_at, id",
        ).use { p ->
            p.setString(1, account)
            p.executeQuery().use { r -> buildList { while (r.next()) add(scheduleOf(r)) } }
        }

    /**
     * Looks up by id only, so a soft-deleted schedule is still returned.
     */
    @Synchronized
    fun schedule(id: String): ScheduleRow? = db().prepareStatement(
        "SELECT * FROM schedule WHERE id=?",
    ).use { p ->
        p.setString(1, id)
        p.executeQuery().use { if (it.next()) scheduleOf(it) else null }
    }

    // ---- recording ----

    /** insert OR IGNORE the (schedule, occurrence) pair; returns whether a row was inserted. */
    @Synchronized
    fun insertRecording(r: RecordingRow): Boolean = db().prepareStatement(
        "INSERT OR IGNORE INTO recording(id,schedule_id,account,occurrence_start,occurrence_end," +
            "station_id,station_slug,station_name,station_logo,name,state,reason,started_at,ended_at," +
            "bytes,duration_ms,codec,file,basic,kept,played_ms,created_at) VALUES" +
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
    ).use { p ->
        var i = 1
        // A conflict on id or on (schedule_id, occurrence_start) inserts nothing, so executeUpdate
        // returns 0 and the result is false. SQLite treats NULLs as distinct in UNIQUE, so rows
        // with a null schedule_id never collide on that pair.
        p.setString(i++, r.id); p.setString(i++, r.scheduleId); p.setString(i++, r.account)
        p.setLong(i++, r.occurrenceStart); p.setLong(i++, r.occurrenceEnd)
        p.setString(i++, r.stationId); p.setString(i++, r.stationSlug); p.setString(i++, r.stationName)
        p.setString(i++, r.stationLogo); p.setString(i++, r.name); p.setString(i++, r.state.name)
        // A null reason binds SQL NULL, which recordingOf maps back to null.
        p.setString(i++, r.reason?.name); p.setLong(i++, r.startedAt); p.setLong(i++, r.endedAt)
        p.setLong(i++, r.bytes); p.setLong(i++, r.durationMs); p.setString(i++, r.codec)
        p.setString(i++, r.file); p.setInt(i++, if (r.basic) 1 else 0); p.setInt(i++, if (r.kept) 1 else 0)
        p.setLong(i++, r.playedMs); p.setLong(i, r.createdAt)
        p.executeUpdate() == 1
    }

    @Synchronized
    fun recording(id: String): RecordingRow? = db().prepareStatement(
        "SELECT * FROM recording WHERE id=?",
    ).use { p ->
        p.setString(1, id)
        p.executeQuery().use { if (it.next()) recordingOf(it) else null }
    }

    @Synchronized
    fun recordings(account: String? = null, state: RecState? = null): List<RecordingRow> {
        // With both filters the clause is " WHERE account=? AND state=?". With neither it is empty
        // and all rows are returned.
        val where = listOfNotNull(
            account?.let { "account=?" },
            state?.let { "state=?" },
        ).joinToString(" AND ").let { if (it.isEmpty()) "" else " WHERE $it" }
        return db().prepareStatement("SELECT * FROM recording$where ORDER BY occurrence_start, id").use { p ->
            var i = 1
            // Placeholders are numbered in the same order as the clause: state binds to 2 when an
            // account is given and to 1 otherwise.
            account?.let { p.setString(i++, it) }
            state?.let { p.setString(i, it.name) }
            p.executeQuery().use { r -> buildList { while (r.next()) add(recordingOf(r)) } }
        }
    }

    /**
     * Changes only state, reason and ended_at. File, codec and byte counts keep their values.
     */
    @Synchronized
    fun setState(id: String, state: RecState, reason: RecReason?, endedAt: Long) = db().prepareStatement(
        "UPDATE recording SET state=?, reason=?, ended_at=? WHERE id=?",
    ).use { p ->
        p.setString(1, state.name); p.setString(2, reason?.name); p.setLong(3, endedAt); p.setString(4, id)
        // The row count is discarded, so an unknown id changes nothing and raises no error. The
        // .let {} turns the result into Unit.
        p.executeUpdate()
    }.let {}

    @Synchronized
    fun setBytes(id: String, bytes: Long, durationMs: Long) {
        db().prepareStatement("UPDATE recording SET bytes=?, duration_ms=? WHERE id=?").use { p ->
            p.setLong(1, bytes); p.setLong(2, durationMs); p.setString(3, id); p.executeUpdate()
        }
    }

    /**
     * The state is written as the literal READY, which matches RecState names because the states
     * are stored by name.
     */
    @Synchronized
    fun setReady(id: String, file: String?, codec: String?, bytes: Long, durationMs: Long, basic: Boolean, reason: RecReason?, endedAt: Long) {
        db().prepareStatement(
            "UPDATE recording SET state='READY', reason=?, file=?, codec=?, bytes=?, duration_ms=?, " +
                "basic=?, ended_at=? WHERE id=?",
        ).use { p ->
            p.setString(1, reason?.name); p.setString(2, file); p.setString(3, codec)
            p.setLong(4, bytes); p.setLong(5, durationMs); p.setInt(6, if (basic) 1 else 0)
            p.setLong(7, endedAt); p.setString(8, id)
            p.executeUpdate()
        }
    }

    @Synchronized
    fun setKept(id: String, kept: Boolean) = update("kept", id, if (kept) 1L else 0L)

    @Synchronized
    fun setBlocked(id: String, reason: RecReason, endedAt: Long) {
        // The row is kept rather than deleted, so its occurrence stays claimed and a later
        // insertRecording for it returns false. Its markers are removed, and its size is zeroed
        // here.
        db().prepareStatement("DELETE FROM marker WHERE recording_id=?").use { p ->
            p.setString(1, id); p.executeUpdate()
        }
        db().prepareStatement(
            "UPDATE recording SET state='BLOCKED', reason=?, file=NULL, codec=NULL, bytes=0, " +
                "duration_ms=0, basic=0, ended_at=? WHERE id=?",
        ).use { p ->
            p.setString(1, reason.name); p.setLong(2, endedAt); p.setString(3, id)
            p.executeUpdate()
        }
    }

    @Synchronized
    fun setName(id: String, name: String) = db().prepareStatement(
        "UPDATE recording SET name=? WHERE id=?",
    ).use { p ->
        p.setString(1, name); p.setString(2, id); p.executeUpdate()
    }.let {}

    /** The play cursor. */
    @Synchronized
    fun setPlayed(id: String, playedMs: Long) = update("played_ms", id, playedMs)

    /**
     * The column name is spliced into the SQL. The shown callers pass only kept and played_ms, and
     * they already hold the instance lock.
     */
    private fun update(col: String, id: String, v: Long) =
        db().prepareStatement("UPDATE recording SET $col=? WHERE id=?").use { p ->
            p.setLong(1, v); p.setString(2, id); p.executeUpdate()
        }.let {}

    /**
     * Remove the ledger row only (markers too); files on disk are not touched here.
     */
    @Synchronized
    fun deleteRecording(id: String) {
        // No foreign key links marker to recording, so markers are removed explicitly before the
        // row.
        db().prepareStatement("DELETE FROM marker WHERE recording_id=?").use { p ->
            p.setString(1, id); p.executeUpdate()
        }
        db().prepareStatement("DELETE FROM recording WHERE id=?").use { p ->
            p.setString(1, id); p.executeUpdate()
        }
    }

    /** Disk used by files: RECORDING, FINALIZING and READY bytes, excluding `exceptId`. */
    @Synchronized
    fun usedBytes(exceptId: String? = null): Long =
        db().prepareStatement(
            "SELECT COALESCE(SUM(bytes),0) FROM recording WHERE state IN ('RECORDING','FINALIZING','READY') AND id<>?",
        ).use { p ->
            p.setString(1, exceptId ?: "")
            // An aggregate always yields one row, so next() is not checked. COALESCE turns the
            // NULL sum over no matching rows into 0.
            p.executeQuery().use { it.next(); it.getLong(1) }
        }

    /** Removes an account's recordings, their markers and its schedules. */
    @Synchronized
    fun deleteAccount(account: String) {
        // Markers go first because the subquery finds the account's recordings only while they
        // still exist. Deleting recordings first would leave the markers orphaned.
        db().prepareStatement("DELETE FROM marker WHERE recording_id IN (SELECT id FROM recording WHERE account=?)").use { p ->
            p.setString(1, account); p.executeUpdate()
        }
        db().prepareStatement("DELETE FROM recording WHERE account=?").use { p ->
            p.setString(1, account); p.executeUpdate()
        }
        db().prepareStatement("DELETE FROM schedule WHERE account=?").use { p ->
            p.setString(1, account); p.executeUpdate()
        }
    }

    // ---- markers ----

    @Synchronized
    fun addMarker(m: MarkerRow) = db().prepareStatement(
        "INSERT INTO marker(recording_id,at_ms,kind,text,gap_ms) VALUES(?,?,?,?,?)",
    ).use { p ->
        p.setString(1, m.recordingId); p.setLong(2, m.atMs); p.setString(3, m.kind.name)
        // setLong returns Unit, which is not null, so the elvis branch runs only when gapMs is
        // null.
        p.setString(4, m.text); m.gapMs?.let { p.setLong(5, it) } ?: p.setNull(5, java.sql.Types.INTEGER)
        p.executeUpdate()
    }.let {}

    @Synchronized
    fun markers(recordingId: String): List<MarkerRow> = db().prepareStatement(
        "SELECT recording_id,at_ms,kind,text,gap_ms FROM marker WHERE recording_id=? ORDER BY at_ms, rowid",
    ).use { p ->
        p.setString(1, recordingId)
        // Ordering by rowid after at_ms keeps markers with equal times in insertion order.
        p.executeQuery().use { r -> buildList {
            // wasNull is checked after getLong(5) reads the column, so a NULL gap_ms becomes null
            // rather than 0.
            while (r.next()) add(MarkerRow(r.getString(1), r.getLong(2), MarkerKind.valueOf(r.getString(3)), r.getString(4), r.getLong(5).takeIf { !r.wasNull() }))
        } }
    }

    // ---- sleep-gap ledger ----

    @Synchronized
    fun addSleepGap(startMs: Long, endMs: Long) = db().prepareStatement(
        "INSERT INTO sleep_gap(start_ms,end_ms) VALUES(?,?)",
    ).use { p ->
        p.setLong(1, startMs); p.setLong(2, endMs)
        // Gaps are stored on their own and are not tied to any recording.
        p.executeUpdate()
    }.let {}

    /** Gaps ending at or after `sinceMs`, ordered by start. */
    @Synchronized
    fun sleepGaps(sinceMs: Long): List<Pair<Long, Long>> = db().prepareStatement(
        "SELECT start_ms,end_ms FROM sleep_gap WHERE end_ms>=? ORDER BY start_ms",
    ).use { p ->
        p.setLong(1, sinceMs)
        // Example: with sinceMs 150, a gap (100, 200) is returned because it ends at or after 150,
        // even though it starts earlier.
        p.executeQuery().use { r -> buildList { while (r.next()) add(r.getLong(1) to r.getLong(2)) } }
    }

    @Synchronized
    override fun close() {
        // Clearing conn lets a later call open a new connection instead of using the closed one.
        conn?.close()
        conn = null
    }

    /**
     * Booleans are true only for stored 1. Repeat.valueOf throws if the stored text is not a
     * current enum name.
     */
    private fun scheduleOf(r: ResultSet) = ScheduleRow(
        id = r.getString("id"), account = r.getString("account"),
        stationId = r.getString("station_id"), stationSlug = r.getString("station_slug"),
        stationName = r.getString("station_name"), stationLogo = r.getString("station_logo"),
        zone = r.getString("zone"), startLocal = r.getString("start_local"),
        endLocal = r.getString("end_local"), firstDate = r.getString("first_date"),
        repeat = Repeat.valueOf(r.getString("repeat")), days = r.getInt("days"),
        pad = r.getInt("pad") == 1, name = r.getString("name"),
        showId = r.getString("show_id"), optOut = r.getInt("opt_out") == 1,
        optOutCheckedAt = r.getLong("opt_out_checked_at"), enabled = r.getInt("enabled") == 1,
        deleted = r.getInt("deleted") == 1, createdAt = r.getLong("created_at"),
        updatedAt = r.getLong("updated_at"),
    )

    /**
     * The state text must name a RecState constant. A NULL reason becomes null rather than going
     * through valueOf.
     */
    private fun recordingOf(r: ResultSet) = RecordingRow(
        id = r.getString("id"), scheduleId = r.getString("schedule_id"),
        account = r.getString("account"), occurrenceStart = r.getLong("occurrence_start"),
        occurrenceEnd = r.getLong("occurrence_end"), stationId = r.getString("station_id"),
        stationSlug = r.getString("station_slug"), stationName = r.getString("station_name"),
        stationLogo = r.getString("station_logo"), name = r.getString("name"),
        state = RecState.valueOf(r.getString("state")),
        reason = r.getString("reason")?.let { RecReason.valueOf(it) },
        startedAt = r.getLong("started_at"), endedAt = r.getLong("ended_at"),
        bytes = r.getLong("bytes"), durationMs = r.getLong("duration_ms"),
        codec = r.getString("codec"), file = r.getString("file"),
        basic = r.getInt("basic") == 1, kept = r.getInt("kept") == 1,
        playedMs = r.getLong("played_ms"), createdAt = r.getLong("created_at"),
    )

    companion object {
        // The highest schema version this code accepts. Files stamped higher are refused in
        // open().
        const val VERSION = 1

        // The deleted column is a soft-delete flag that schedules() filters on.
        private const val SCHEDULE =
            "CREATE TABLE IF NOT EXISTS schedule(" +
            "id TEXT PRIMARY KEY, account TEXT NOT NULL, station_id TEXT NOT NULL, " +
            "station_slug TEXT NOT NULL, station_name TEXT NOT NULL, station_logo TEXT, " +
            "zone TEXT NOT NULL, start_local TEXT NOT NULL, end_local TEXT NOT NULL, " +
            "first_date TEXT NOT NULL, repeat TEXT NOT NULL, days INTEGER NOT NULL, " +
            "pad INTEGER NOT NULL, name TEXT NOT NULL, show_id TEXT, opt_out INTEGER NOT NULL, " +
            "opt_out_checked_at INTEGER NOT NULL, enabled INTEGER NOT NULL, " +
            "deleted INTEGER NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)"

        // schedule_id may be NULL. The UNIQUE pair is what lets insertRecording detect an
        // occurrence that was already claimed.
        private const val RECORDING =
            "CREATE TABLE IF NOT EXISTS recording(" +
            "id TEXT PRIMARY KEY, schedule_id TEXT, account TEXT NOT NULL, " +
            "occurrence_start INTEGER NOT NULL, occurrence_end INTEGER NOT NULL, " +
            "station_id TEXT NOT NULL, station_slug TEXT NOT NULL, station_name TEXT NOT NULL, " +
            "station_logo TEXT, name TEXT NOT NULL, state TEXT NOT NULL, reason TEXT, " +
            "started_at INTEGER NOT NULL, ended_at INTEGER NOT NULL, bytes INTEGER NOT NULL, " +
            "duration_ms INTEGER NOT NULL, codec TEXT, file TEXT, basic INTEGER NOT NULL, " +
            "kept INTEGER NOT NULL, played_ms INTEGER NOT NULL, created_at INTEGER NOT NULL, " +
            "UNIQUE(schedule_id, occurrence_start))"

        // There is no primary key, so identical markers can coexist and the implicit rowid breaks
        // ties in markers().
        private const val MARKER =
            "CREATE TABLE IF NOT EXISTS marker(" +
            "recording_id TEXT NOT NULL, at_ms INTEGER NOT NULL, kind TEXT NOT NULL, " +
            "text TEXT, gap_ms INTEGER)"

        // One row per sleep interval, not attached to any recording.
        private const val SLEEP_GAP =
            "CREATE TABLE IF NOT EXISTS sleep_gap(" +
            "start_ms INTEGER NOT NULL, end_ms INTEGER NOT NULL)"
    }
}
