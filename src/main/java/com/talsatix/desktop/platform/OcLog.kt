/*
 * Writes timestamped, redacted log lines to a size-rotated file, and can also echo them to stdout.
 * init installs a Sink, line redacts the text and queues it, and the Sink's single background
 * thread appends and rotates, so callers never wait on disk I/O. close drains and drops the sink,
 * and after that line does nothing.
 */
package com.talsatix.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object OcLog {

    const val FILE_NAME = "talsatix.log"

    const val MAX_BYTES = 2L * 1024 * 1024

    const val KEEP = 3

    /**
     * Everything after the first "?" in an http or https URL is replaced, while the scheme, host
     * and path stay readable.
     */
    private val urlQuery = Regex("(https?://[^\\s?#]*)\\?\\S*", RegexOption.IGNORE_CASE)

    private val bearer = Regex("(?i)\\bBearer\\s+\\S+")

    @Volatile
    private var sink: Sink? = null

    fun redact(s: String): String = s.replace(urlQuery, "$1?<redacted>").replace(bearer, "Bearer <redacted>")

    /**
     * The previous sink is closed first, so its queued lines drain before a new writer starts on
     * the directory.
     */
    fun init(dir: Path, echoStdout: Boolean = System.getenv("OC_LOG_STDOUT") == "1", maxBytes: Long = MAX_BYTES) {
        sink?.close()
        sink = Sink(dir, echoStdout, maxBytes)
    }

    fun line(tag: String, message: String) {
        // Failures are swallowed so logging never throws to the caller, and with no sink the call
        // does nothing.
        runCatching {
            sink?.write("${Instant.now()} ${redact(tag)} ${redact(message)}")
        }
    }

    fun close() {
        sink?.close()
        sink = null
    }

    private class Sink(
        val dir: Path,
        val echo: Boolean,
        val maxBytes: Long,
    ) {
        private val exec: ExecutorService =
            Executors.newSingleThreadExecutor { r -> Thread(r, "oc-log").apply { isDaemon = true } }

        fun write(text: String) {
            // All appends and rotations run in order on one daemon thread, so two writes never
            // interleave within the file.
            exec.execute { runCatching { append(text) } }
        }

        private fun append(text: String) {
            if (echo) println(text)
            Files.createDirectories(dir)
            val live = dir.resolve(FILE_NAME)
            // The size is checked before appending, so the live file can go past maxBytes by one
            // line before the next rotation.
            if (Files.exists(live) && Files.size(live) >= maxBytes) rotate(live)
            Files.writeString(
                live,
                text + "\n",
                Charsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            )
        }

        // Keeps the live file plus KEEP - 1 rotated files.
        private fun rotate(live: Path) {
            // With KEEP = 3, ".2" is deleted, ".1" moves to ".2", and the live file becomes ".1".
            Files.deleteIfExists(dir.resolve("$FILE_NAME.${KEEP - 1}"))
            for (i in KEEP - 2 downTo 1) {
                val from = dir.resolve("$FILE_NAME.$i")
                if (Files.exists(from)) Files.move(from, dir.resolve("$FILE_NAME.${i + 1}"), StandardCopyOption.REPLACE_EXISTING)
            }
            Files.move(live, dir.resolve("$FILE_NAME.1"), StandardCopyOption.REPLACE_EXISTING)
        }

        fun close() {
            exec.shutdown()
            // Waits at most two seconds for queued lines to be written.
            runCatching { exec.awaitTermination(2, TimeUnit.SECONDS) }
        }
    }
}
