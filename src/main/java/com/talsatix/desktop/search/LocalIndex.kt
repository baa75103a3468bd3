package com.talsatix.desktop.search

import com.talsatix.shared.catalog.NoteSpan
import com.talsatix.shared.catalog.parseNotes
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.show.EpisodeRecord
import java.nio.file.Path
import java.sql.DriverManager

/**
 * Full-text search over the library, stored in an SQLite file. Shows, episodes and transcript cues are
 * rows of `doc`, mirrored into the FTS5 table `doc_fts` by triggers. The `unicode61 remove_diacritics 2`
 * tokenizer folds case and diacritics, so `senior` matches `Senior`; a small `prefix` index keeps prefix
 * queries fast. [clearAccount] removes everything stored for an account.
 *
 * Writes run in explicit transactions. Every public method is @Synchronized on
 * the instance, so the lazily opened [conn] and [close] don't interleave. Call [close] to release the
 * file handle.
 */
class LocalIndex(private val file: Path) : AutoCloseable {
    private var conn: java.sql.Connection? = null

    @Synchronized
    private fun db(): java.sql.Connection = conn ?: run {
        // If the file can't be opened (e.g. it is corrupt), delete it and start over with an empty index.
        val opened = try {
            open()
        } catch (_: Exception) {
            // If the second open also fails its exception propagates. conn stays null, so the next
            // call tries again.
            runCatching { java.nio.file.Files.deleteIfExists(file) }
            open()
        }
        conn = opened
        opened
    }

    private fun open(): java.sql.Connection {
        file.parent?.let { java.nio.file.Files.createDirectories(it) }
        val c = DriverManager.getConnection("jdbc:sqlite:$file")
        try {
            c.createStatement().use { st ->
                st.execute("PRAGMA synchronous=NORMAL")
                st.execute(SCHEMA_DOC)
                // Show and episode rows use start_ms NONE, so this index allows one row per show
                // and per episode for an account. Cue rows are told apart by start_ms.
                st.execute("CREATE UNIQUE INDEX IF NOT EXISTS doc_key ON doc(acct, kind, podcast, episode, start_ms)")
                st.execute(SCHEMA_FTS)
                st.execute("CREATE TRIGGER IF NOT EXISTS doc_ai AFTER INSERT ON doc BEGIN INSERT INTO doc_fts(rowid, title, show, body) VALUES (new.id, new.title, new.show, new.body); END")
                // An external-content FTS5 table can only remove a row when given the old column
                // values through the 'delete' command. No UPDATE is ever issued on doc: every
                // change is a delete followed by an insert, so these two triggers keep doc_fts in
                // step.
                st.execute("CREATE TRIGGER IF NOT EXISTS doc_ad AFTER DELETE ON doc BEGIN INSERT INTO doc_fts(doc_fts, rowid, title, show, body) VALUES ('delete', old.id, old.title, old.show, old.body); END")
            }
            // Read from the FTS table once here, so a file that is not a usable database fails inside this
            // try and [db] can delete and rebuild it right away instead of failing on a later query.
            c.createStatement().use { st -> st.executeQuery("SELECT count(*) FROM doc_fts").use { it.next() } }
        } catch (t: Exception) {
            runCatching { c.close() }
            throw t
        }
        return c
    }

    /** Replaces the shows lane for [account] with [shows]. */
    @Synchronized
    fun replaceShows(account: String, shows: List<FollowedShow>) = tx { c ->
        c.prepareStatement("DELETE FROM doc WHERE acct = ? AND kind = 'show'").use { it.setString(1, account); it.executeUpdate() }
        for (s in shows) {
            // podcast is NOT NULL and part of the key, so shows without a slug aren't indexed.
            val slug = s.slug ?: continue
            c.insert(account, "show", slug, "", NONE, s.title, "", "", "")
        }
    }

    /** Indexes an episode (title + show + notes) and its audio metadata. */
    @Synchronized
    fun putEpisode(account: String, record: EpisodeRecord) = tx { c -> c.putEpisodeRow(account, record) }

    /** Indexes a transcript's cues AND its episode row (the episode row carries the audio to play on a
     *  cue hit). Previously indexed cues for that episode are replaced, so a transcript with no usable
     *  text leaves no cues behind. Does nothing when the record has no transcript. */
    @Synchronized
    fun putCues(account: String, record: EpisodeRecord) = tx { c ->
        val tr = record.transcript ?: return@tx
        // Rewriting the episode row first gives cue hits current audio metadata to join against.
        c.putEpisodeRow(account, record)
        val pod = record.podcast.slug
        val ep = record.episode.slug
        c.prepareStatement("DELETE FROM doc WHERE acct = ? AND kind = 'cue' AND podcast = ? AND episode = ?").use {
            it.setString(1, account); it.setString(2, pod); it.setString(3, ep); it.executeUpdate()
        }
        // Real cues get their start as the key (→ seek-to-time); lines without a usable time are keyed
        // NEGATIVE by position (-1,-2,-3,…) — distinct per line, so the unique index keeps every line.
        val used = HashSet<Long>()
        for ((i, line) in tr.lines.withIndex()) {
            if (line.text.isBlank()) continue
            // A missing or negative start falls back to the line's position, counted before blank
            // lines are skipped. Line index 4 with no time gets key -5. A start already used by an
            // earlier line of this episode moves forward one millisecond at a time until it is free.
            var key = line.startMs?.takeIf { it >= 0 } ?: -(i + 1L)
            while (!used.add(key)) key++
            c.insert(account, "cue", pod, ep, key, "", "", line.text, "")
        }
        // Trimming after the insert keeps this transcript, which now holds the highest ids, inside
        // the kept set.
        c.trimCues(account)
    }

    /** Drops one episode's cues; the episode row stays. */
    @Synchronized
    fun removeCues(account: String, podcast: String, episode: String) = tx { c ->
        c.prepareStatement("DELETE FROM doc WHERE acct = ? AND kind = 'cue' AND podcast = ? AND episode = ?").use {
            it.setString(1, account); it.setString(2, podcast); it.setString(3, episode); it.executeUpdate()
        }
    }

    /** Drops every row stored for [account]. */
    @Synchronized
    fun clearAccount(account: String) = tx { c ->
        c.prepareStatement("DELETE FROM doc WHERE acct = ?").use { it.setString(1, account); it.executeUpdate() }
    }

    /** Number of rows of [kind] stored for [account]. */
    @Synchronized
    fun count(account: String, kind: IndexHit.Kind): Int =
        db().prepareStatement("SELECT count(*) FROM doc WHERE acct = ? AND kind = ?").use { st ->
            st.setString(1, account); st.setString(2, kind.name.lowercase())
            st.executeQuery().use { r -> r.next(); r.getInt(1) }
        }

    /**
     * Ranked hits for [text], best first: shows, then episodes, then transcript CUES (a cue carries
     * its content snippet AND its seek offset). [text] is tokenized to word prefixes joined AND-style
     * (`senior lanc` → `"senior"* "lanc"*`), while diacritics/case fold via the tokenizer.
     * Empty/symbol-only input returns empty (no malformed MATCH is sent).
     */
    @Synchronized
    fun search(account: String, text: String, limit: Int = 12): List<IndexHit> {
        val match = matchExpression(text) ?: return emptyList()
        val sql = """
            SELECT d.kind, d.podcast, d.episode, d.start_ms, COALESCE(e.title, d.title), COALESCE(e.show, d.show), COALESCE(e.meta, d.meta),
                   snippet(doc_fts, -1, char(1), char(2), '…', 14)
            FROM doc_fts
            JOIN doc d ON d.id = doc_fts.rowid
            LEFT JOIN doc e ON d.kind = 'cue' AND e.acct = d.acct AND e.kind = 'episode' AND e.podcast = d.podcast AND e.episode = d.episode
            WHERE doc_fts MATCH ? AND d.acct = ?
            ORDER BY CASE d.kind WHEN 'show' THEN 0 WHEN 'episode' THEN 1 ELSE 2 END, rank
            LIMIT ?
        """.trimIndent()
        db().prepareStatement(sql).use { st ->
            st.setString(1, match); st.setString(2, account); st.setInt(3, limit)
            return st.executeQuery().use { r ->
                buildList {
                    while (r.next()) {
                        // Stored kinds are the lowercase enum names, the reverse of the mapping
                        // used in count.
                        val kind = IndexHit.Kind.valueOf(r.getString(1).uppercase())
                        val start = r.getLong(4)
                        add(
                            IndexHit(
                                kind = kind,
                                podcastSlug = r.getString(2),
                                episodeSlug = r.getString(3),
                                startMs = start.takeIf { kind == IndexHit.Kind.CUE && it >= 0 },
                                title = r.getString(5) ?: "",
                                show = r.getString(6).orEmpty().takeIf { it.isNotBlank() },
                                snippet = r.getString(8).orEmpty(),
                                meta = r.getString(7)?.decodeMeta(),
                            )
                        )
                    }
                }
            }
        }
    }

    @Synchronized
    override fun close() {
        // Close errors are ignored. Clearing conn makes the next call reopen the file lazily.
        conn?.let { runCatching { it.close() } }
        conn = null
    }

    // ---- writes ----

    private fun java.sql.Connection.putEpisodeRow(account: String, record: EpisodeRecord) {
        val notes = notesText(record)
        val ep = record.episode
        val pod = record.podcast
        prepareStatement("DELETE FROM doc WHERE acct = ? AND kind = 'episode' AND podcast = ? AND episode = ?").use {
            it.setString(1, account); it.setString(2, pod.slug); it.setString(3, ep.slug); it.executeUpdate()
        }
        // Seven fields joined by the 0x1F unit separator, with empty strings standing in for
        // missing values. decodeMeta reads them back in this same order.
        val meta = listOf(
            pod.id, pod.title, pod.image.orEmpty(),
            ep.id, ep.audioUrl.orEmpty(), ep.image.orEmpty(), ep.durationSeconds?.toString().orEmpty(),
        ).joinToString(SEP.toString())
        insert(account, "episode", pod.slug, ep.slug, NONE, ep.title, pod.title, notes, meta)
    }

    private fun java.sql.Connection.insert(
        acct: String, kind: String, podcast: String, episode: String, start: Long,
        title: String, show: String, body: String, meta: String,
    ) {
        prepareStatement("INSERT INTO doc(acct, kind, podcast, episode, start_ms, title, show, body, meta) VALUES (?,?,?,?,?,?,?,?,?)").use {
            it.setString(1, acct); it.setString(2, kind); it.setString(3, podcast); it.setString(4, episode)
            it.setLong(5, start); it.setString(6, title); it.setString(7, show); it.setString(8, body); it.setString(9, meta)
            it.executeUpdate()
        }
    }

    /** Drops an account's OLDEST transcripts past [MAX_TRANSCRIPTS] (whole episodes at a time). */
    // Episode keys are joined with the \u0001 control char so whole transcripts are evicted — a per-LINE
    // trim would carve an episode into partials.
    private fun java.sql.Connection.trimCues(account: String) {
        prepareStatement(
            """DELETE FROM doc WHERE acct = ? AND kind = 'cue' AND (podcast || char(1) || episode) IN (
                 SELECT podcast || char(1) || episode FROM doc WHERE acct = ? AND kind = 'cue'
                 GROUP BY podcast, episode ORDER BY max(id) DESC LIMIT -1 OFFSET ?)"""
        ).use {
            it.setString(1, account); it.setString(2, account); it.setInt(3, MAX_TRANSCRIPTS); it.executeUpdate()
        }
    }

    // ---- helpers ----

    private fun tx(block: (java.sql.Connection) -> Unit) {
        val c = db()
        c.autoCommit = false
        try {
            block(c)
            c.commit()
        } catch (t: Exception) {
            runCatching { c.rollback() }
            throw t
        } finally {
            // Restored even after a failure, so later reads through db() run in autocommit mode.
            c.autoCommit = true
        }
    }

    companion object {
        private val NOT_WORD = Regex("[^\\p{L}\\p{N}]+")
        private const val NONE = -1L
        private const val SEP = 0x1F.toChar()
        private const val MAX_TRANSCRIPTS = 300
        private const val MAX_NOTES = 4000

        /**
         * Whether the SQLite driver supports FTS5 with the tokenizer used here, checked by creating a
         * throwaway virtual table in an in-memory database.
         */
        fun fts5Available(): Boolean = runCatching {
            DriverManager.getConnection("jdbc:sqlite::memory:").use { c ->
                c.createStatement().use { st -> st.execute("CREATE VIRTUAL TABLE t USING fts5(a, tokenize='unicode61 remove_diacritics 2')") }
            }
        }.isSuccess

        private const val SCHEMA_DOC =
            "CREATE TABLE IF NOT EXISTS doc(id INTEGER PRIMARY KEY, acct TEXT NOT NULL, kind TEXT NOT NULL, podcast TEXT NOT NULL, episode TEXT NOT NULL, start_ms INTEGER NOT NULL, title TEXT NOT NULL, show TEXT NOT NULL, body TEXT NOT NULL, meta TEXT NOT NULL)"
        private const val SCHEMA_FTS =
            "CREATE VIRTUAL TABLE IF NOT EXISTS doc_fts USING fts5(title, show, body, content='doc', content_rowid='id', tokenize='unicode61 remove_diacritics 2', prefix='2 3')"

        /** User input → a safe FTS5 MATCH term. The first 8 words are each quoted + prefixed (`"w"*`, AND-ed). */
        fun matchExpression(text: String): String? {
            // Splitting on every run of non-letter, non-digit characters keeps quotes, '*', '-'
            // and parentheses out of MATCH. Words like OR or NEAR become quoted terms, not
            // operators. For example, `senior-lanc "x"` becomes `"senior"* "lanc"* "x"*`.
            val words = text.split(NOT_WORD).filter { it.isNotEmpty() }.take(8)
            return if (words.isEmpty()) null else words.joinToString(" ") { "\"$it\"*" }
        }

        /** An episode's notes as ONE plain-text body: the parsed HTML notes when present, else the plain
         *  description; capped at [MAX_NOTES] chars. */
        fun notesText(record: EpisodeRecord): String {
            val html = record.descriptionHtml
            val text = if (html.isNullOrBlank()) record.description.orEmpty()
            else parseNotes(html).blocks.joinToString("\n") { b -> b.spans.joinToString("") { s -> spanText(s) } }
            return text.take(MAX_NOTES)
        }

        private fun spanText(s: NoteSpan): CharSequence = when (s) {
            is NoteSpan.Text -> s.text
            is NoteSpan.Link -> s.text
            is NoteSpan.Time -> s.text
        }

        private fun String.decodeMeta(): EpisodeMeta? {
            val p = split(SEP)
            // A value with fewer than seven fields decodes to no metadata rather than failing.
            if (p.size < 7) return null
            return EpisodeMeta(
                p[0], p[1], p[2].ifEmpty { null },
                p[3], p[4].ifEmpty { null }, p[5].ifEmpty { null },
                p[6].toLongOrNull(),
            )
        }
    }
}
