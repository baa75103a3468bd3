/*
 * Runs the harness main class in a child JVM on the test classpath, pointing it at a 4-second wav
 * from a local MediaServer with the null output and a 2-second duration, then checks the exit code
 * and summary line. The XDG data, cache and state variables are redirected under target/harness
 * for the child.
 */
package com.talsatix.desktop.audio.harness

import com.talsatix.desktop.audio.AudioTestMedia.wav
import com.talsatix.desktop.audio.MediaServer
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The harness CLI as a process: an episode file from a local server, the null sink. */
class AudioHarnessTest {
    @Test
    fun `a file run through the null sink exits 0 with its summary`() {
        MediaServer().use { server ->
            server.bytes("/episode.wav", wav(4.0))
            val dirs = Path.of("target", "harness").toAbsolutePath()
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            val process = ProcessBuilder(
                java, "-cp", System.getProperty("java.class.path"), "com.talsatix.desktop.audio.harness.AudioHarnessKt",
                "--url", "${server.base}/episode.wav", "--file", "--out", "null", "--duration", "2",
            ).redirectErrorStream(true).also { pb ->
                for (k in listOf("XDG_DATA_HOME", "XDG_CACHE_HOME", "XDG_STATE_HOME")) pb.environment()[k] = dirs.resolve(k).toString()
            }.start()
            // The merged output is read to its end before waitFor, so the child cannot stall on a
            // full pipe.
            val out = process.inputStream.bufferedReader().readText()
            assertTrue(process.waitFor(60, TimeUnit.SECONDS))
            assertEquals(0, process.exitValue(), out)
            // The first digit after decoded_s must be nonzero: 1.9 passes, 0.5 fails.
            assertTrue(Regex("summary status=OK decoded_s=[1-9]").containsMatchIn(out), out)
        }
    }
}
