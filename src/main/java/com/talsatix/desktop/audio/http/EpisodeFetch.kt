package com.talsatix.desktop.audio.http

import com.talsatix.shared.download.downloadable
import com.talsatix.shared.player.PlayableItem
import java.io.EOFException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path

/**
 * Downloads one download-eligible episode to a `.part` file, resuming from the
 * bytes already there, and returns the number of bytes the file holds.
 * Free space is checked before and during the download against [minFree].
 *
 * A `416` restarts the download once from zero.
 */
class EpisodeFetch(
    private val freeBytes: (Path) -> Long = {
        runCatching { Files.getFileStore(it).usableSpace }.getOrDefault(Long.MAX_VALUE)
    },
    private val timeouts: Timeouts = Timeouts(),
    private val minFree: Long = 200L * 1024 * 1024,
) {
    // Returns the bytes in the part file. A 416 deletes the part and retries once from zero; a
    // second 416 propagates.
    fun fetch(item: PlayableItem, part: Path, cancel: CancelToken, onProgress: (Long, Long?) -> Unit): Long {
        if (downloadable(item) != null) throw NotDownloadableException()
        return try {
            attempt(item, part, cancel, onProgress)
        } catch (e: HttpStatusException) {
            if (e.status != 416) throw e
            Files.deleteIfExists(part)
            attempt(item, part, cancel, onProgress)
        }
    }

    private fun attempt(item: PlayableItem, part: Path, cancel: CancelToken, onProgress: (Long, Long?) -> Unit): Long {
        val have = if (Files.exists(part)) Files.size(part) else 0L
        val resp = MediaHttp.open(item.source, MediaRequest(rangeFrom = have.takeIf { it > 0L }), cancel, null, timeouts)
        return resp.use {
            // Resume only when the server both honored the Range and we have
            // bytes to append to — otherwise (fresh file, or 200 to a Range
            // that was ignored) restart from zero.
            val resuming = resp.status == 206 && have > 0L
            val start = if (resuming) have else 0L
            // The total comes from the Content-Range size, else from the length plus what we have.
            // Example: have=1000 and a 206 with length 4000 gives total=5000.
            val total = if (resuming) {
                resp.totalSize.takeIf { it >= 0L } ?: resp.contentLength.takeIf { it >= 0L }?.let { it + have }
            } else {
                resp.contentLength.takeIf { it >= 0L }
            }
            // Only the bytes still to come count against free space. Example: total 500 MiB, start
            // 100 MiB needs 400 MiB plus minFree. An unknown total skips this check.
            if (total != null && freeBytes(part.parent) - (total - start) < minFree) throw DiskFullException()
            val out = RandomAccessFile(part.toFile(), "rw")
            // setLength(start) truncates stale bytes when restarting from zero after a 200.
            out.use { file ->
                file.setLength(start)
                file.seek(start)
                val buf = ByteArray(64 * 1024)
                var written = start
                var sinceCheck = 0L
                onProgress(written, total)
                while (true) {
                    // Checked before every read, so a cancel between reads stops the loop.
                    cancel.check()
                    val n = resp.body.read(buf, 0, buf.size)
                    if (n < 0) break
                    file.write(buf, 0, n)
                    written += n
                    sinceCheck += n
                    // Every 8 MiB written, free space is rechecked against minFree alone.
                    if (sinceCheck >= SPACE_CHECK_BYTES) {
                        sinceCheck = 0L
                        if (freeBytes(part.parent) < minFree) throw DiskFullException()
                    }
                    onProgress(written, total)
                }
                // A known total must be matched exactly. An empty body still fails even when the
                // declared total is 0.
                if (total != null && written != total) {
                    throw EOFException("body ended at $written of $total")
                }
                if (written == 0L) {
                    throw EOFException("empty body")
                }
                written
            }
        }
    }

    private companion object {
        /** Bytes written between two free-space checks. */
        const val SPACE_CHECK_BYTES = 8L * 1024 * 1024
    }
}
