/*
 * Checks the bundled runtime without any UI and writes one key=value line per key in a fixed order
 * to a status file, returning 0 when every check passes and 1 otherwise. parseArgs decides whether
 * a self-test runs at all, and run then records static facts before running the checks. Yes/no
 * checks go through flag, which writes 1 or 0 and clears the shared ok. Value checks go through
 * probe, which writes an ERR: marker and sets errors. Both outcomes feed the final result line.
 */
package com.talsatix.desktop.packaging

import com.talsatix.desktop.audio.ffmpeg.Natives
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.NativeDirs
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText
import org.jetbrains.skia.Surface

/** Headless self-test: probes the bundled runtime and writes `key=value` lines to a status file, no UI. */
object SelfTest {
    /**
     * Fixes the line order of the output file, and only keys listed here are written.
     */
    private val ORDER = listOf(
        "selftest",
        "version",
        "recording",
        "java",
        "os",
        "resources",
        "helper",
        "helper_ok",
        "notices_ok",
        "ffmpeg",
        "sqlite",
        "fts5",
        "skia",
        "jna",
        "onnx",
        "tls",
        "locale",
        "http",
        "result",
    )

    /** `--selftest <out-file>` → Run; `--selftest` ohne Output → Usage; sonst null (kein Self-Test). */
    fun parseArgs(args: Array<String>): SelfTestArgs? {
        if (args.isNotEmpty() && args[0] == "--selftest") {
            // For example, ["--selftest", "out.txt"] gives Run, while ["--selftest", " "] gives
            // Usage. Any arguments after the second are ignored.
            return if (args.size >= 2 && args[1].isNotBlank()) SelfTestArgs.Run(Path.of(args[1]))
            else SelfTestArgs.Usage
        }
        return null
    }

    /** Jede Probe ist eigen gekapselt: ein fehlschlagender Schritt kippt `result` (exit 1) mit markierter Zeile,
     * bricht den Lauf aber nicht ab — der Headless-Lauf liefert immer eine vollständige Datei. */
    fun run(
        out: Path,
        /** Bundled-payload dir (-Dcompose.application.resources.dir; null off-bundle, e.g. dev run). */
        resourcesDir: String?,
        dirs: AppDirs = AppDirs.current(),
    ): Int {
        val lines = LinkedHashMap<String, String>()
        var ok = true
        var errors = false

        // Any exception thrown by the block counts as false, so a broken check yields 0 instead of
        // aborting the run.
        fun flag(key: String, block: () -> Boolean) {
            val v = runCatching(block).getOrDefault(false)
            lines[key] = if (v) "1" else "0"
            ok = ok and v
        }
        fun probe(key: String, block: () -> String) {
            // A failure here does not touch ok directly; errors is folded into ok just before the
            // result line is written.
            lines[key] = runCatching(block).getOrElse { errors = true; "ERR:${it.javaClass.simpleName}" }
        }

        val res = resourcesDir?.takeIf { it.isNotBlank() }
        val win = System.getProperty("os.name").lowercase().startsWith("windows")
        // helper is null exactly when res is null, which is why the later helper!! only runs
        // inside the res != null branch.
        val helper = res?.let { Path.of(it).resolve(if (win) "talsatix-video.exe" else "talsatix-video") }

        lines["selftest"] = "1"
        lines["version"] = resource("/ocversion.txt") ?: "0.0.0-dev"
        val features = resource("/ocfeatures.txt").orEmpty()
        // exakter Token-Vergleich statt `contains` ("off" steckt auch in "offline")
        val recording = features.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith("recording=") }?.substringAfter('=')
        // A missing features file or missing recording= line leaves recording null, which compares
        // unequal and yields "off". A value of "ON" yields "on".
        lines["recording"] = if (recording.equals("on", ignoreCase = true)) "on" else "off"
        lines["java"] = "${System.getProperty("java.runtime.version")} ${System.getProperty("java.vendor")}"
        lines["os"] = "${System.getProperty("os.name")} ${System.getProperty("os.arch")}"
        lines["resources"] = res ?: "-"
        lines["helper"] = helper?.toString() ?: "-"

        // On Windows the executable bit is not checked, and on macOS liboclocation.dylib must also
        // exist. Without a resources dir, both this key and notices_ok are written as 1.
        if (res != null) flag("helper_ok") {
            val mac = System.getProperty("os.name").lowercase().startsWith("mac")
            helper!!.isRegularFile() && (win || helper.isExecutable()) &&
                (!mac || Path.of(res).resolve("liboclocation.dylib").isRegularFile())
        } else {
            lines["helper_ok"] = "1"
        }
        if (res != null) flag("notices_ok") {
            val root = Path.of(res)
            root.resolve("THIRD_PARTY_NOTICES.txt").isRegularFile() &&
                root.resolve("THIRD_PARTY_LIBRARIES.txt").isRegularFile() &&
                listOf("LGPL-3.0", "GPL-3.0", "Apache-2.0").all {
                    root.resolve("licenses/$it.txt").isRegularFile()
                }
        } else {
            lines["notices_ok"] = "1"
        }
        // The app directories are ensured and the native directories applied before Natives.load,
        // so loading finds its libraries.
        probe("ffmpeg") {
            dirs.ensure()
            NativeDirs.apply(dirs)
            Natives.load(dirs)
        }
        probe("sqlite") {
            DriverManager.getConnection("jdbc:sqlite::memory:").use { c ->
                c.createStatement().use { s -> s.executeQuery("select sqlite_version()").use { r -> r.next(); r.getString(1) } }
            }
        }
        // Only succeeds if the bundled SQLite build accepts an fts5 virtual table; otherwise the
        // statement throws and the key is 0.
        flag("fts5") {
            DriverManager.getConnection("jdbc:sqlite::memory:").use { c ->
                c.createStatement().use { it.execute("create virtual table t using fts5(x)") }
                true
            }
        }
        flag("skia") {
            Surface.makeRasterN32Premul(1, 1).use { surface ->
                surface.width == 1
            }
        }
        flag("jna") {
            com.sun.jna.Native.POINTER_SIZE > 0
        }
        flag("onnx") { ai.onnxruntime.OrtEnvironment.getEnvironment() != null }
        flag("tls") {
            javax.net.ssl.SSLContext.getDefault()
            java.security.KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public != null
        }
        // Passes only if the runtime carries German locale data, where the first month is
        // "Januar".
        flag("locale") { java.text.DateFormatSymbols.getInstance(java.util.Locale.GERMAN).months[0] == "Januar" }
        flag("http") {
            java.net.http.HttpClient.newHttpClient()
            // Port 0 on loopback binds any free port, and the server is stopped at once, so this
            // only proves the classes load and a socket can be bound.
            com.sun.net.httpserver.HttpServer.create(
                java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0,
            ).stop(0)
            true
        }

        // result is "fail" if any flag wrote 0 or any probe wrote an ERR: value.
        ok = ok and !errors
        lines["result"] = if (ok) "ok" else "fail"
        out.writeText(ORDER.joinToString("") { "$it=${lines[it]}\n" })
        return if (ok) 0 else 1
    }

    /**
     * Returns the trimmed resource text, or null when the resource is absent, which makes version
     * fall back to 0.0.0-dev.
     */
    private fun resource(name: String): String? =
        SelfTest::class.java.getResourceAsStream(name)?.use { it.readBytes().decodeToString().trim() }
}
