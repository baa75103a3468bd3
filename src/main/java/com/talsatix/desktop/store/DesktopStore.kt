/*
 * Opens the app's SQLite database and wraps it in a DesktopStore that records whether it ended up
 * file-backed or in memory, and why. open checks that the directory and file are writable, creates
 * the file if it is absent, then reads its user_version over a separate JDBC connection before
 * opening the SQLDelight driver. A corruption error from the probe or the open moves the file
 * aside and starts again with an empty one, at most once per call. Other failures end in
 * openMemory, and both paths finish in openFinish, which logs the outcome and builds the
 * LocalStore.
 */
package com.talsatix.desktop.store

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.shared.store.DiskFullProbe
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.StoreListener
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.jdbcDiskFullProbe
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.sql.SQLException
import java.util.Properties
import kotlin.random.Random

/**
 * The desktop local store: the shared [LocalStore] backed by a WAL SQLite file in the app's local
 * directory. A corrupt file is moved aside (never deleted) and replaced by an empty one; a newer
 * user_version, a read-only directory or a failed open falls back to an in-memory store.
 * [open] must not run on the main thread.
 */
class DesktopStore private constructor(
    val store: LocalStore,
    val mode: Mode,
    val reason: String,
    internal val driver: SqlDriver
) {
    /**
     * Reported next to reason so callers can tell whether data will survive a restart.
     */
    enum class Mode {
        FILE,
        MEMORY,
    }

    companion object {
        const val FILE_NAME: String = "talsatix.db"
        const val CORRUPT_NAME: String = "talsatix.db.corrupt"
        private const val NOTADB = 26
        private const val CORRUPT = 11

        fun open(
            dirs: AppDirs,
            clock: StoreClock,
            random: Random,
            listener: StoreListener = StoreListener { },
            probe: DiskFullProbe = jdbcDiskFullProbe,
            log: (String, String) -> Unit = OcLog::line,
            extra: Properties = Properties(),
        ): DesktopStore {
            OcThreads.assertNotMain()
            val dir = dirs.local
            val file = dir.resolve(FILE_NAME)
            // "-" means no recovery has happened yet; the SQLException handler checks it so the
            // file is moved aside at most once per call.
            var reason = "-"
            try {
                dirs.ensure()
                // The directory must be writable even when the file exists, since WAL mode keeps
                // its -wal and -shm files beside the database.
                val writable = Files.isWritable(dir) &&
                    (!Files.exists(file) || Files.isWritable(file))
                if (!writable) {
                    return openMemory(log, clock, probe, random, listener, "readonly")
                }
                // Creating the file here gives it createEmpty's permissions before any connection
                // touches it.
                if (!Files.exists(file)) createEmpty(file)
                when (probeVersion(file)) {
                    ProbeResult.NEWER -> return openMemory(
                        log, clock, probe, random, listener, "newer"
                    )
                    ProbeResult.CORRUPT -> {
                        moveAside(file)
                        createEmpty(file)
                        // Setting reason stops the handler below from moving the fresh empty file
                        // aside a second time if the open then fails.
                        reason = "corrupt-moved"
                    }
                    ProbeResult.OK -> {}
                }
                val drv = openDriver(file, extra)
                return openFinish(log, clock, probe, random, listener, drv, Mode.FILE, reason)
            } catch (e: SQLException) {
                // A corrupt file not yet moved aside is moved and reopened once; otherwise memory
                if (isCorrupt(e) && reason == "-") {
                    // This is the second and last attempt; any failure while retrying falls
                    // through to memory rather than looping.
                    return try {
                        moveAside(file)
                        createEmpty(file)
                        val drv = openDriver(file, extra)
                        openFinish(log, clock, probe, random, listener, drv, Mode.FILE, "corrupt-moved")
                    } catch (_: Exception) {
                        openMemory(log, clock, probe, random, listener, "open-failed")
                    }
                }
                return openMemory(log, clock, probe, random, listener, "open-failed")
            } catch (_: IOException) {
                return openMemory(log, clock, probe, random, listener, "readonly")
            } catch (_: Exception) {
                return openMemory(log, clock, probe, random, listener, "open-failed")
            }
        }

        private enum class ProbeResult { OK, NEWER, CORRUPT }

        private fun url(file: Path): String = "jdbc:sqlite:" + file.toAbsolutePath()

        /**
         * Any SQLException that is not corruption is rethrown, so open's handler turns it into
         * "open-failed".
         */
        private fun probeVersion(file: Path): ProbeResult {
            val version = try {
                java.sql.DriverManager.getConnection(url(file)).use { c ->
                    c.createStatement().use { s ->
                        s.executeQuery("PRAGMA user_version").use { r ->
                            r.next()
                            r.getLong(1)
                        }
                    }
                }
            } catch (e: SQLException) {
                if (isCorrupt(e)) return ProbeResult.CORRUPT
                throw e
            }
            // A file at version 5 against a schema at version 4 gives NEWER. A newly created file
            // reports 0 and gives OK.
            return if (version > TalsaTixDatabase.Schema.version) ProbeResult.NEWER else ProbeResult.OK
        }

        /**
         * Only the low byte of the error code is compared, so extended codes also match: 282 and
         * 0xFF is 26, which equals NOTADB.
         */
        private fun isCorrupt(e: SQLException): Boolean =
            (e.errorCode and 0xFF).let { it == NOTADB || it == CORRUPT }

        private fun openDriver(file: Path, extra: Properties): SqlDriver {
            val props = Properties()
            // Connection pragmas; caller-supplied extras override them.
            props.setProperty("journal_mode", "WAL")
            props.setProperty("synchronous", "NORMAL")
            props.setProperty("busy_timeout", "5000")
            // Because extras are copied last, a caller passing journal_mode replaces the WAL
            // default.
            for (name in extra.stringPropertyNames()) props.setProperty(name, extra.getProperty(name))
            return JdbcSqliteDriver(url(file), props, TalsaTixDatabase.Schema)
        }

        private fun moveAside(file: Path) {
            val dir = file.parent!!
            val corrupt = dir.resolve(CORRUPT_NAME)
            // REPLACE_EXISTING overwrites an earlier corrupt copy, so only the most recent one is
            // kept.
            Files.move(file, corrupt, StandardCopyOption.REPLACE_EXISTING)
            // Leftover sidecar files are deleted so the new empty file is not opened together with
            // the old file's journal or WAL contents.
            for (suffix in listOf("-wal", "-shm", "-journal")) {
                Files.deleteIfExists(dir.resolve("$FILE_NAME$suffix"))
            }
        }

        private fun createEmpty(file: Path) {
            // Owner-only (0600) on POSIX file systems; default permissions elsewhere
            val posix = runCatching {
                // If the capability check throws, the file is treated as non-POSIX.
                file.fileSystem.supportedFileAttributeViews().contains("posix")
            }.getOrDefault(false)
            if (posix) {
                // createFile fails when the file already exists, which reaches open as an
                // IOException.
                Files.createFile(
                    file,
                    java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                        java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")
                    )
                )
            } else {
                Files.createFile(file)
            }
        }

        private fun openFinish(
            log: (String, String) -> Unit,
            clock: StoreClock,
            probe: DiskFullProbe,
            random: Random,
            listener: StoreListener,
            driver: SqlDriver,
            mode: Mode,
            reason: String,
        ): DesktopStore {
            // Produces, for example, "mode=memory reason=newer" under the tag OcStore.
            log("OcStore", "mode=${mode.name.lowercase()} reason=$reason")
            return DesktopStore(
                store = LocalStore(driver, clock, probe, random, listener = listener),
                mode = mode,
                reason = reason,
                driver = driver,
            )
        }

        private fun openMemory(
            log: (String, String) -> Unit,
            clock: StoreClock,
            probe: DiskFullProbe,
            random: Random,
            listener: StoreListener,
            reason: String,
        ): DesktopStore {
            val drv = JdbcSqliteDriver("jdbc:sqlite:", Properties(), TalsaTixDatabase.Schema)
            return openFinish(log, clock, probe, random, listener, drv, Mode.MEMORY, reason)
        }
    }
}
