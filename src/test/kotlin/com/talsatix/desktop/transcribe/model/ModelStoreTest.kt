/*
 * Exercises ModelStore downloads against a local MediaServer. It covers resuming a partial file
 * with a Range request, checking the hash after download and on demand, deleting files whose hash
 * is wrong, and checking every redirect hop against a URL policy. Each store is pointed at a base
 * path that first answers with a redirect.
 */
package com.talsatix.desktop.transcribe.model

import com.talsatix.desktop.audio.MediaServer
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ModelStoreTest {
    /**
     * 200 000 bytes of a fixed pattern, so any prefix and the full hash can be reproduced.
     */
    private val body = ByteArray(200_000) { (it * 31 % 251).toByte() }
    /**
     * Under /go/, the server answers 302 with a Location under /files/, so every download follows
     * one redirect; /files/ serves the body and records Range headers in ranges.
     */
    private val server = MediaServer().apply {
        // /go/<path> redirects to /files/<path>, which honours a Range.
        handle("/go/") { x ->
            x.responseHeaders.add("Location", "/files/" + x.requestURI.path.removePrefix("/go/"))
            x.sendResponseHeaders(302, -1)
        }
        handle("/files/") { MediaServer.Body(body).serve(it, ranges) }
    }
    private val root: Path = createTempDirectory("model")
    /**
     * Allows only plain http to the literal host 127.0.0.1.
     */
    private val local = UrlPolicy { it.scheme == "http" && it.host == "127.0.0.1" }

    @AfterTest
    fun stop() {
        server.close()
        root.toFile().deleteRecursively()
    }

    /**
     * Lowercase hex SHA-256, the form used for ModelFile pins.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun store(file: ModelFile, base: String = "go/") =
        ModelStore(root, listOf(file), "m", "${server.base}/$base", local)

    @Test
    fun partialDownloadResumesThenVerifiesAndABadHashIsDropped() {
        val good = store(ModelFile("onnx/a.onnx", body.size.toLong(), sha(body)))
        Files.createDirectories(good.dir.resolve("onnx"))
        // A 50 000-byte .part file that the download must continue from.
        good.dir.resolve("onnx/a.onnx.part").writeBytes(body.copyOf(50_000))
        var last = 0L
        good.download(progress = { done, _ -> last = done })
        // Exactly one ranged request, starting at the part file's length.
        assertEquals(listOf("bytes=50000-"), server.ranges)
        assertEquals(body.size.toLong(), last)
        assertTrue(good.isReady() && good.verify())
        assertTrue(body.contentEquals(good.dir.resolve("onnx/a.onnx").readBytes()))

        // Same size, one byte changed: still "ready" by size, but verification hashes it.
        val target = good.dir.resolve("onnx/a.onnx")
        target.writeBytes(target.readBytes().also { it[7] = (it[7] + 1).toByte() })
        // isReady only compares sizes; verify hashes the bytes and catches the changed byte 7.
        assertTrue(good.isReady())
        assertFalse(good.verify())

        // Pinned to the hash of other content, so the full download is rejected.
        val bad = store(ModelFile("b.bin", body.size.toLong(), sha(byteArrayOf(1))))
        assertEquals("sha256 of b.bin", assertFailsWith<ModelDownloadException> { bad.download() }.message)
        // After the failure, neither the part file nor the final file remains.
        assertFalse(bad.dir.resolve("b.bin.part").exists())
        assertFalse(bad.dir.resolve("b.bin").exists())
    }

    @Test
    fun everyHopIsCheckedAgainstThePolicy() {
        val hf = UrlPolicy.HUGGING_FACE
        assertTrue(hf.allows(URI("https://huggingface.co/onnx-community/whisper-base/resolve/x/vocab.json")))
        assertTrue(hf.allows(URI("https://cdn-lfs.hf.co/repos/ab/cd")))
        // Rejected: plain http, a host that merely contains the name, a host that starts with
        // hf.co but ends elsewhere, and a file URL.
        for (u in listOf("http://huggingface.co/x", "https://xhuggingface.co/x", "https://hf.co.evil.example/x", "file:///etc/passwd")) {
            assertFalse(hf.allows(URI(u)), u)
        }
        // The redirect to /files is allowed by the local policy; one that leaves 127.0.0.1 is not.
        server.handle("/away/") { x ->
            x.responseHeaders.add("Location", server.base.replace("127.0.0.1", "localhost") + "/files/c.bin")
            x.sendResponseHeaders(302, -1)
        }
        val away = store(ModelFile("c.bin", body.size.toLong(), sha(body)), base = "away/")
        assertEquals("address not allowed", assertFailsWith<ModelDownloadException> { away.download() }.message)
        // No request reached /files, so the download stopped at the redirect.
        assertTrue(server.ranges.isEmpty())
    }
}
