/*
 * Writes twelve log lines that carry a bearer token and a secret in a URL query, with a 300-byte
 * file limit. It then checks that the log rotated into exactly three files and that both secrets
 * were replaced by <redacted>.
 */
package com.talsatix.desktop.platform

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OcLogTest {
    @Test
    fun linesAreRedactedAndTheFileRotatesKeepingThree() {
        val dir = createTempDirectory("oclog")
        OcLog.init(dir, echoStdout = false, maxBytes = 300)
        // Together these lines far exceed 300 bytes, which forces several rotations; only the
        // newest three files remain.
        repeat(12) { OcLog.line("OcSync", "req $it Authorization: Bearer sekret-$it url=https://api.app.example/v1/x?token=abc&n=$it done") }
        OcLog.close()
        val names = Files.list(dir).use { s -> s.map { it.fileName.toString() }.sorted().toList() }
        assertEquals(listOf("talsatix.log", "talsatix.log.1", "talsatix.log.2"), names)
        val all = names.joinToString("") { dir.resolve(it).readText() }
        assertFalse("sekret" in all || "token=abc" in all)
        // Everything in the query string after ? is replaced, not only the token value.
        assertTrue("Bearer <redacted> url=https://api.app.example/v1/x?<redacted>" in all)
        // The newest line is in the file without a number suffix.
        assertTrue("req 11 " in dir.resolve("talsatix.log").readText())
    }
}
