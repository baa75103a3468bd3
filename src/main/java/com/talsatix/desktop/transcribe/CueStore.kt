/*
 * Persists generated subtitle cues per account and episode as versioned text files, and turns
 * finished ones into Transcript objects. Account and episode strings are hashed with SHA-256 and
 * truncated into fixed-length hex directory and file names. write produces a header of key=value
 * lines, a "---" separator and tab-separated cue lines, and readFile parses that same layout back.
 * Malformed files come back as null rather than throwing.
 */
package com.talsatix.desktop.transcribe

import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.TranscriptLine
import com.talsatix.shared.transcript.TranscriptSource
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Store of generated subtitle cues, one small TSV per episode under
 * `<root>/<accountHash16>/`.
 */
class CueStore(private val root: Path) {
    fun read(account: String, episodeId: String): StoredCues? = readFile(file(account, episodeId))

    fun write(account: String, cues: StoredCues) {
        val f = file(account, cues.episodeId)
        Files.createDirectories(f.parent)
        val sb = StringBuilder()
        sb.append("v1\n")
        sb.append("episode=").append(cues.episodeId).append('\n')
        sb.append("podcastSlug=").append(cues.podcastSlug).append('\n')
        sb.append("episodeSlug=").append(cues.episodeSlug).append('\n')
        sb.append("lang=").append(cues.language).append('\n')
        sb.append("model=").append(cues.model).append('\n')
        sb.append("next=").append(cues.nextMs).append('\n')
        sb.append("done=").append(if (cues.done) 1 else 0).append('\n')
        sb.append("at=").append(cues.generatedAtMs).append('\n')
        sb.append("---\n")
        // Tabs and newlines in cue text become spaces so each cue stays on one line with exactly
        // three tab-separated fields, which is what readFile expects.
        for (c in cues.cues) {
            sb.append(c.startMs).append('\t')
                .append(c.endMs).append('\t')
                .append(c.text.replace('\t', ' ').replace('\n', ' '))
                .append('\n')
        }
        // Write to a temp file and move it atomically so readers never see a partial file.
        val tmp = f.resolveSibling("${f.fileName}.tmp")
        Files.writeString(tmp, sb)
        Files.move(tmp, f, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    fun delete(account: String, episodeId: String) {
        // Any failure is swallowed, and a missing file is not an error.
        runCatching { Files.deleteIfExists(file(account, episodeId)) }
    }

    /** All stored transcripts for an account; malformed files are skipped, never thrown. */
    fun list(account: String): List<StoredCues> {
        val d = dir(account)
        if (!Files.isDirectory(d)) return emptyList()
        // The directory stream is closed by use after collecting matching paths, and only then is
        // each file parsed.
        return Files.list(d).use { s ->
            s.filter { it.fileName.toString().endsWith(EXT) }.toList()
        }.mapNotNull { readFile(it) }
    }

    /** Wipe every stored transcript for an account. */
    fun clearAccount(account: String) {
        val d = dir(account)
        if (!Files.exists(d)) return
        Files.walk(d).use { s ->
            s.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.deleteIfExists(it) } }
        }
    }

    /** The finished transcript for an episode, or null. */
    fun transcript(account: String, episodeId: String): Transcript? =
        read(account, episodeId)?.let(::transcriptOf)

    /**
     * The directory uses 16 hex chars (8 digest bytes); the file name uses 24 hex chars (12 bytes)
     * plus the extension.
     */
    private fun dir(account: String): Path = root.resolve(hex(account).take(16))
    private fun file(account: String, episodeId: String): Path =
        dir(account).resolve(hex(episodeId).take(24) + EXT)

    private fun readFile(f: Path): StoredCues? {
        if (!Files.isRegularFile(f)) return null
        val lines = try {
            Files.readAllLines(f)
        } catch (_: Exception) {
            return null
        }
        if (lines.firstOrNull() != "v1") return null
        // The first "---" line ends the header; header lines are 1 until sep, cue lines follow it.
        val sep = lines.indexOf("---")
        if (sep < 0) return null
        val h = HashMap<String, String>()
        for (i in 1 until sep) {
            // With limit 2 an '=' inside a value survives, so "model=a=b" stores key "model" with
            // value "a=b". Lines without '=' are ignored, and a repeated key keeps its last value.
            val kv = lines[i].split('=', limit = 2)
            if (kv.size == 2) h[kv[0]] = kv[1]
        }
        val cues = ArrayList<StoredCue>()
        for (i in sep + 1 until lines.size) {
            val p = lines[i].split('\t', limit = 3)
            if (p.size != 3) continue
            val s = p[0].toLongOrNull() ?: continue
            val e = p[1].toLongOrNull() ?: continue
            // Cues with non-numeric times, missing fields or blank text are skipped instead of
            // failing the whole file.
            if (p[2].isBlank()) continue
            cues.add(StoredCue(s, e, p[2]))
        }
        return StoredCues(
            episodeId = h["episode"] ?: return null,
            podcastSlug = h["podcastSlug"].orEmpty(),
            episodeSlug = h["episodeSlug"].orEmpty(),
            language = h["lang"]?.toLongOrNull() ?: 0,
            model = h["model"].orEmpty(),
            nextMs = h["next"]?.toLongOrNull() ?: 0,
            done = h["done"] == "1",
            generatedAtMs = h["at"]?.toLongOrNull() ?: 0,
            cues = cues,
        )
    }

    companion object {
        private const val EXT = ".tsv"

        private fun hex(s: String): String =
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** A completed-and-usable transcript of cues, or null if not done / too sparse. */
        fun transcriptOf(c: StoredCues): Transcript? {
            if (!c.done) return null
            // At most 2000 cues are kept, each text cut to 1000 chars, and end times are dropped
            // as null.
            val lines = c.cues.take(2000).map {
                TranscriptLine(startMs = it.startMs, endMs = null, text = it.text.take(1000))
            }
            // A finished file with fewer than two usable cues, for example just one, yields null.
            if (lines.size < 2) return null
            return Transcript(lines, TranscriptSource.GENERATED, translatable = true)
        }
    }
}
