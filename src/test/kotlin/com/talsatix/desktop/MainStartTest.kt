/*
 * Runs the desktop program's main in a child JVM and checks it from outside. startProgram builds
 * the java command from the running JVM and its class path, with the software renderer. It points
 * every XDG base directory under the test's temp home and either sets the session bus or removes
 * it. MainStartTest uses it to check that a second start raises the first window, and that the
 * self-test writes its file and exit codes. Results are read from the child's output file and from
 * its log under home/state.
 */
package com.talsatix.desktop

import com.talsatix.desktop.download.StubServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Starts main() in its own JVM on this display, its files under [home], on [bus] or on none. */
internal fun startProgram(home: Path, vararg args: String, bus: PrivateBus? = null, exitAfterMs: Long? = null, out: Path? = null): Process {
    // Uses the java binary of the JVM running the tests, so the child gets the same runtime.
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    // The child gets the test class path and the skiko software renderer. oc.origin is copied from
    // the test's property; if that is unset, the child gets the string "null".
    return ProcessBuilder(
        java, "-cp", System.getProperty("java.class.path"), "-Doc.dev.out=null", "-Dskiko.renderApi=SOFTWARE",
        "-Doc.origin=${System.getProperty("oc.origin")}", "com.talsatix.desktop.MainKt", *args,
    ).redirectErrorStream(true).redirectOutput(out?.toFile() ?: home.resolve("other.txt").toFile()).apply {
        val env = environment()
        // For example, XDG_STATE_HOME becomes home/state, which is where log() reads
        // talsatix/logs/talsatix.log.
        for (d in listOf("DATA", "CACHE", "STATE", "CONFIG")) env["XDG_${d}_HOME"] = home.resolve(d.lowercase()).toString()
        // With no bus the variable is removed, so the child does not reach the session bus of the
        // user running the tests.
        if (bus != null) env["DBUS_SESSION_BUS_ADDRESS"] = bus.address else env.remove("DBUS_SESSION_BUS_ADDRESS")
        // Set only when asked; the second start in the raise test runs without it.
        if (exitAfterMs != null) env["OC_DESKTOP_EXIT_AFTER_MS"] = exitAfterMs.toString()
    }.start()
}

/** The program as its start command runs it: main() in its own JVM, on this display. */
class MainStartTest {
    /**
     * JUnit gives each test a fresh temporary directory.
     */
    @TempDir lateinit var home: Path

    private fun start(vararg args: String, bus: PrivateBus? = null, exitAfterMs: Long? = null, out: Path? = null) =
        startProgram(home, *args, bus = bus, exitAfterMs = exitAfterMs, out = out)

    /**
     * Kills the process and fails if it is still running after the given seconds; otherwise
     * returns its exit code.
     */
    private fun Process.done(seconds: Long = 120): Int {
        if (!waitFor(seconds, TimeUnit.SECONDS)) { destroyForcibly(); error("still running") }
        return exitValue()
    }

    /**
     * Missing log gives an empty string, so a contains check fails instead of throwing.
     */
    private fun log(): String = home.resolve("state/talsatix/logs/talsatix.log").let { if (Files.exists(it)) it.readText() else "" }

    @Test
    fun `the window opens, a second start raises it, and the first exits cleanly after its time`() {
        // The stub server and the private bus are both closed by use when the test ends.
        StubServer(origin = true).use {
            PrivateBus().use { bus ->
                val out = home.resolve("out.txt")
                // The first instance gets a time to exit after, so it ends by itself once the
                // second start has raised it.
                val first = start(bus = bus, exitAfterMs = 15_000, out = out)
                // Printed once the first frame is drawn; the media session that answers a raise follows.
                awaitTrue(90_000) { "OcDesktop window opened screen=home" in out.readText() }
                awaitTrue(30_000) { "OcMedia os media mpris" in log() }
                // The second start on the same bus exits 0, and the first instance's log records
                // the raise.
                assertEquals(0, start(bus = bus).done())
                assertTrue("OcInstance raise running=true" in log())
                // The first instance exits 0 after its time runs out.
                assertEquals(0, first.done())
                // The loop returned to main, whose shutdown ran to its end.
                assertTrue("OcDesktop stop" in log())
            }
        }
    }

    @Test
    fun `the self-test writes every status line and exits with its result, or 2 without a file`() {
        val file = home.resolve("selftest.txt")
        val code = start("--selftest", file.toString()).done()
        // Each line of the file is key=value; only the keys are compared, in their written order.
        val keys = file.readLines().map { it.substringBefore('=') }
        assertEquals(listOf("selftest", "version", "recording", "java", "os", "resources", "helper", "helper_ok",
            "notices_ok", "ffmpeg", "sqlite", "fts5", "skia", "jna", "onnx", "tls", "locale", "http", "result"), keys)
        // Exit code 0 exactly when a "result=ok" line exists, otherwise 1.
        assertEquals(if ("result=ok" in file.readLines()) 0 else 1, code)
        // With no file argument the self-test exits 2.
        assertEquals(2, start("--selftest").done())
    }
}
