package com.talsatix.desktop.transcribe.model

import com.talsatix.shared.sync.Origins
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Duration
import java.util.Comparator

/**
 * The model, held as checksummed files under a pinned revision.
 *
 * Verification is by size first and sha256 second. A partial download
 * keeps its `.part` file and resumes with a Range request; a `.part` file
 * that reaches full size but fails its hash is deleted. Each file lands
 * through an atomic move.
 */
class ModelStore(
    root: Path,
    private val files: List<ModelFile> = WhisperBase.FILES,
    dirName: String = WhisperBase.DIR_NAME,
    private val baseUrl: String = WhisperBase.BASE_URL,
    private val policy: UrlPolicy = UrlPolicy.HUGGING_FACE,
    private val http: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(20))
        .build(),
) {
    /** Lives under the revision: a new pin is a new directory. */
    val dir: Path = root.resolve(dirName)

    /**
     * With the pinned files, 23_201_314 + 53_693_315 + 1_036_584 = 77_931_213 bytes.
     */
    val totalBytes: Long get() = files.sumOf { it.size }

    /** Every file present at the right size. A size check, not a hash — see [verify]. */
    fun isReady(): Boolean = files.all { f ->
        val p = Path.of(dir.toString(), f.path)
        Files.isRegularFile(p) && Files.size(p) == f.size
    }

    /** Bytes already on disk, `.part` files included, capped at each file's size. */
    @Throws(IOException::class)
    fun bytesOnDisk(): Long = files.sumOf { f ->
        when {
            Files.isRegularFile(dir.resolve(f.path)) -> f.size
            Files.isRegularFile(dir.resolve(f.path + PART)) ->
                minOf(Files.size(dir.resolve(f.path + PART)), f.size)
            else -> 0L
        }
    }

    /** Hashes every file. */
    fun verify(): Boolean = files.all { f ->
        val p = dir.resolve(f.path)
        Files.isRegularFile(p) && Files.size(p) == f.size && sha256(p) == f.sha256
    }

    /**
     * [progress] receives (done, total) bytes; [cancelled] is polled between
     * chunks. A file already present and verified is skipped, so repeating
     * this is the recovery path — it never redownloads what is good.
     */
    fun download(
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
        cancelled: () -> Boolean = { false },
    ) {
        Files.createDirectories(dir)
        // Bytes from files earlier in the list, so progress stays cumulative across files.
        var base = 0L
        for (f in files) {
            val target = dir.resolve(f.path)
            if (Files.isRegularFile(target) && Files.size(target) == f.size &&
                sha256(target) == f.sha256
            ) {
                base += f.size
                // Skipped files still report progress, so the count can reach totalBytes.
                progress(base, totalBytes)
                continue
            }
            // Files.move below has no REPLACE_EXISTING, so a stale target has to go first.
            Files.deleteIfExists(target)
            fetch(f, target, base, progress, cancelled)
            base += f.size
        }
    }

    /** Removes the whole model. */
    fun remove() {
        if (!Files.exists(dir)) return
        // Reverse order deletes children before their directories; a failed delete is skipped
        // rather than aborting the walk.
        Files.walk(dir).use { walk ->
            walk.sorted(Comparator.reverseOrder())
                .forEach { p -> runCatching { Files.deleteIfExists(p) } }
        }
    }

    private fun fetch(
        f: ModelFile,
        target: Path,
        base: Long,
        progress: (Long, Long) -> Unit,
        cancelled: () -> Boolean,
    ) {
        Files.createDirectories(target.parent)
        val part = target.resolveSibling(target.fileName.toString() + PART)
        var resumeFrom = if (Files.isRegularFile(part)) Files.size(part) else 0L

        // A `.part` file longer than the file itself cannot be resumed; restart.
        if (resumeFrom > f.size) {
            Files.delete(part)
            resumeFrom = 0L
        }

        // A `.part` file already at full size is not fetched again and goes straight to the
        // checks.
        if (resumeFrom < f.size) {
            val response = open(URI.create(baseUrl + f.path), resumeFrom)
            // 206 means the Range was honoured, so the body starts at resumeFrom.
            val resumed = response.statusCode() == 206
            if (response.statusCode() != 200 && !resumed) {
                response.body().close()
                throw ModelDownloadException("HTTP ${response.statusCode()}")
            }
            // Append only when the origin honoured the Range; a 200 carries the whole file, so the
            // `.part` file is truncated.
            val opts = if (resumed && resumeFrom > 0) {
                arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)
            } else {
                arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
            }
            // An origin that ignored the Range sends the whole file, so
            // the count starts at zero rather than at the resume point.
            var done = if (resumed && resumeFrom > 0) resumeFrom else 0L
            response.body().use { input ->
                Files.newOutputStream(part, *opts).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        if (cancelled()) throw ModelDownloadException("cancelled")
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Capped so an overlong body cannot push progress past this file's share.
                        progress(base + minOf(done, f.size), totalBytes)
                    }
                }
            }
        }

        // A short file keeps its `.part` file, so the next call resumes from it.
        if (Files.size(part) != f.size) throw ModelDownloadException("size of ${f.path}")
        // The bytes hashed here are the bytes that get promoted, because the
        // `.part` file is hashed where it sits — not copied while hashing.
        if (sha256(part) != f.sha256) {
            Files.deleteIfExists(part)
            throw ModelDownloadException("sha256 of ${f.path}")
        }
        // Same directory, so the target appears complete or not at all. A filesystem without
        // atomic moves throws here.
        Files.move(part, target, StandardCopyOption.ATOMIC_MOVE)
    }

    /** A bare client follows nothing: a redirect is re-checked against the
     *  policy rather than trusted just because the first request was allowed. */
    private fun open(start: URI, from: Long): HttpResponse<InputStream> {
        var uri = start
        // At most MAX_HOPS requests, so five redirects can be followed before a final answer.
        repeat(MAX_HOPS) {
            if (!policy.allows(uri)) throw ModelDownloadException("address not allowed")
            // The policy judges the code's address; the origin setting may send it to this machine.
            val b = HttpRequest.newBuilder(URI.create(Origins.resolve(uri.toString())))
                .header("User-Agent", "TalsaTix-desktop")
                .timeout(Duration.ofSeconds(60))
                .GET()
            // The Range is sent again on every hop.
            if (from > 0) b.header("Range", "bytes=$from-")
            val r = http.send(b.build(), HttpResponse.BodyHandlers.ofInputStream())
            if (r.statusCode() in REDIRECTS) {
                val loc = r.headers().firstValue("Location").orElse(null)
                r.body().close()
                if (loc == null) throw ModelDownloadException("redirect without a location")
                // A relative Location resolves against the current address; the policy check at
                // the top of the loop covers it.
                uri = uri.resolve(loc)
                return@repeat
            }
            // The origin refused the range (416).
            if (r.statusCode() == 416) {
                r.body().close()
                throw ModelDownloadException("range refused")
            }
            return r
        }
        throw ModelDownloadException("too many redirects")
    }

    companion object {
        private const val PART = ".part"
        private const val MAX_HOPS = 6
        private val REDIRECTS = setOf(301, 302, 303, 307, 308)

        fun sha256(path: Path): String {
            val md = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(path).use { i ->
                val b = ByteArray(64 * 1024)
                while (true) {
                    val n = i.read(b)
                    if (n < 0) break
                    md.update(b, 0, n)
                }
            }
            // Lowercase hex, 64 characters, in the same form as the sums in WhisperBase.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
