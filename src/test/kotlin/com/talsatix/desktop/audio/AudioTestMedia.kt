/*
 * Makes audio bytes in memory and serves them over local HTTP for the audio tests. wav writes a
 * 44-byte RIFF header, then interleaved 16-bit stereo samples of a 440 Hz sine. id3 builds an
 * ID3v2.4 tag of two text frames with synchsafe sizes. url unwraps the parse result. MediaServer
 * binds to a free loopback port and records every request's Range header, or "-" when there is
 * none. Body answers with the whole body (200) or with the asked slice (206).
 */
package com.talsatix.desktop.audio

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talsatix.desktop.audio.ffmpeg.Natives
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.math.PI
import kotlin.math.sin

/** Test media made at test time, and a local HTTP server that serves it. */
object AudioTestMedia {
    /** Loads the FFmpeg natives once, with the JavaCPP cache under target/. */
    fun natives() {
        // The natives go under target/natives, made absolute so the path does not depend on later
        // working-directory use.
        val dir = Path.of("target", "natives").toAbsolutePath()
        Natives.load(AppDirs(dir.resolve("data"), dir.resolve("cache"), dir.resolve("logs")))
    }

    /** A 16-bit stereo WAV of a 440 Hz tone whose amplitude follows [amp] (0..1 over the file). */
    fun wav(seconds: Double, rate: Int = 22050, amp: (Double) -> Double = { 0.5 }): ByteArray {
        // Truncates seconds times rate; for example, 1.0 s at 22050 gives 22050 frames and 88200
        // data bytes.
        val frames = (seconds * rate).toInt()
        // Four bytes per frame: two channels of 16 bits each.
        val b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file size less 8: 36 header bytes after it plus the data.
        b.put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVEfmt ".toByteArray())
        // The fmt chunk: length 16, PCM format 1, two channels, rate, byte rate rate*4, block
        // align 4, 16 bits per sample.
        b.putInt(16).putShort(1).putShort(2).putInt(rate).putInt(rate * 4).putShort(4).putShort(16)
        b.put("data".toByteArray()).putInt(frames * 4)
        for (i in 0 until frames) {
            // amp gets i/frames, from 0 up to just under 1; the sine times amp is scaled by 32767,
            // and amp values above 1 wrap when narrowed to Short. The same sample goes to both
            // channels.
            val v = (sin(2 * PI * 440 * i / rate) * amp(i.toDouble() / frames) * 32767).toInt().toShort()
            b.putShort(v).putShort(v)
        }
        return b.array()
    }

    /** An ID3v2.4 tag with TPE1 and TIT2 in UTF-8. */
    fun id3(artist: String, title: String): ByteArray {
        val frames = ByteArrayOutputStream()
        for ((id, text) in listOf("TPE1" to artist, "TIT2" to title)) {
            // The leading byte 3 marks the text as UTF-8 in ID3v2.4.
            val body = byteArrayOf(3) + text.toByteArray()
            frames.write(id.toByteArray())
            // Each frame is its 4-byte id, the synchsafe size of its body, two zero flag bytes,
            // then the body.
            frames.write(synchsafe(body.size))
            frames.write(byteArrayOf(0, 0))
            frames.write(body)
        }
        // The header is "ID3", version 4, revision 0, no flags, and the synchsafe size of all
        // frames after the header.
        return "ID3".toByteArray() + byteArrayOf(4, 0, 0) + synchsafe(frames.size()) + frames.toByteArray()
    }

    /**
     * Seven bits per byte, high byte first; for example, 200 gives 0, 0, 1, 72, since 200 is 1*128
     * + 72.
     */
    private fun synchsafe(n: Int) = ByteArray(4) { ((n shr (7 * (3 - it))) and 0x7F).toByte() }

    /**
     * The cast throws if parsing did not give Ok, so a bad URL fails the test at this call.
     */
    fun url(s: String): SafeMediaUrl = (parseSafeMediaUrl(s) as SafeMediaUrlResult.Ok).url
}

/** A local HTTP server; [bytes] serves a body with Range support. */
class MediaServer : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port; the server starts at once.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { it.start() }
    val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Synchronized, because handler threads append while the test reads.
     */
    val ranges = java.util.Collections.synchronizedList(ArrayList<String>())

    fun handle(path: String, h: (HttpExchange) -> Unit) {
        // use closes the exchange after the handler, even when the handler throws.
        server.createContext(path) { ex -> ex.use { h(it) } }
    }

    fun bytes(path: String, body: ByteArray, type: String = "audio/wav") = handle(path) { Body(body, type).serve(it, ranges) }

    /** A body served whole, or the part a `Range: bytes=a-[b]` asks for. */
    class Body(private val body: ByteArray, private val type: String = "audio/mpeg") {
        fun serve(ex: HttpExchange, ranges: MutableList<String>) {
            val range = ex.requestHeaders.getFirst("Range")
            // "-" marks a request without a Range header.
            ranges += range ?: "-"
            ex.responseHeaders.add("Content-Type", type)
            // Matches bytes=a- or bytes=a-b; any other form, such as bytes=-n, gets the whole body
            // with 200.
            val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
            if (m == null) {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
                return
            }
            val from = m.groupValues[1].toInt()
            // An end past the body, or no end, becomes the last byte. For example, bytes=50000- on
            // 300000 bytes gives 50000..299999, which is 250000 bytes.
            val to = m.groupValues[2].toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
            // A 206 carries exactly the slice's length.
            ex.sendResponseHeaders(206, (to - from + 1).toLong())
            ex.responseBody.write(body, from, to - from + 1)
        }
    }

    /**
     * Stops with no delay.
     */
    override fun close() = server.stop(0)
}
