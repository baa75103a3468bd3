package com.talsatix.desktop.auth.net

import com.talsatix.desktop.auth.LoopbackRequest
import com.talsatix.desktop.auth.LoopbackVerdict
import com.talsatix.desktop.auth.ReturnPage
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The socket behind the sign-in's return address. It accepts on 127.0.0.1 until one request is
 * accepted, the flow expires, too many requests are refused, or it is closed. [LoopbackRequest]
 * decides what a request's bytes say.
 */
class LoopbackListener(
    private val handler: LoopbackHandler,
    private val page: (PageKind) -> String,
    private val expired: () -> Boolean,
    private val onEnd: (LoopbackEnd) -> Unit,
    private val log: (String) -> Unit,
    private val acceptExecutor: Executor,
    private val tickMs: Int = 100,
) {
    companion object {
        /** Connections handled at once; each holds a slot until it ends. */
        const val MAX_CONNECTIONS: Int = 4

        /** Total time allowed to read one request head. */
        const val READ_TIMEOUT_MS: Long = 3_000L

        /** Refused requests after which the listener gives up. */
        const val JUNK_CAP: Int = 256

        /** Length of the pending-connection queue. */
        const val BACKLOG: Int = 4
    }

    private val server: ServerSocket = ServerSocket()
    @Volatile
    private var port: Int = 0
    private val ended = AtomicBoolean(false)
    private val junk = AtomicInteger(0)
    private val slots = Semaphore(MAX_CONNECTIONS)
    private val container: ConcurrentHashMap.KeySetView<Socket, Boolean> = ConcurrentHashMap.newKeySet()

    internal val boundAddress: InetSocketAddress
        get() = server.localSocketAddress as InetSocketAddress

    internal val reuseAddress: Boolean
        get() = server.reuseAddress

    /**
     * Binds a port chosen by the stack on 127.0.0.1, starts accepting, and returns the port.
     */
    @Throws(IOException::class)
    fun open(): Int {
        // SO_REUSEADDR stays off.
        server.reuseAddress = false
        // accept() wakes every tickMs so expiry is polled with no traffic; at the default 100 ms
        // it is seen within about a tick.
        server.soTimeout = tickMs
        server.bind(
            InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0),
            BACKLOG,
        )
        // Stored before the loop starts; parse compares each Host header against it.
        port = server.localPort
        acceptExecutor.execute { acceptLoop() }
        return port
    }

    /** Stops accepting without a verdict: the flow has ended another way. */
    fun close() = end(LoopbackEnd.CLOSED, null)

    private fun end(kind: LoopbackEnd, word: String? = null) {
        // This flag is shared with accept(), so onEnd runs at most once whichever path ends first;
        // later calls do nothing.
        if (!ended.compareAndSet(false, true)) return
        server.closeQuietly()
        // Closing open sockets breaks their blocked reads, so those handlers finish and give back
        // their slots.
        for (open in container.toList()) open.closeQuietly()
        if (word != null) log(word)
        onEnd(kind)
    }

    private fun acceptLoop() {
        while (!ended.get()) {
            val conn = try {
                server.accept()
            } catch (_: SocketTimeoutException) {
                if (expired()) end(LoopbackEnd.EXPIRED, "expired")
                continue
            } catch (_: IOException) {
                // Closed by us, or the address gave out.
                end(LoopbackEnd.CLOSED, null)
                return
            }
            // With every slot taken, the connection is dropped unanswered.
            if (!slots.tryAcquire()) {
                conn.closeQuietly()
                continue
            }
            container.add(conn)
            // If the handler thread cannot start, the slot is given back.
            try {
                Thread({ handle(conn) }, "oc-auth-conn").apply { isDaemon = true }.start()
            } catch (_: Throwable) {
                container.remove(conn)
                slots.release()
                conn.closeQuietly()
            }
        }
    }

    private fun handle(conn: Socket) {
        // accept() answers and closes the socket itself; when it returns false the listener had
        // already ended and the socket is closed here unanswered.
        var keepOpen = false
        try {
            val head = readHead(conn)
            if (head == null || ended.get()) return
            val verdict = if (head == OVERSIZE) {
                LoopbackVerdict.Refuse("format")
            } else {
                LoopbackRequest.parse(head, port)
            }
            when {
                verdict is LoopbackVerdict.Refuse -> refuse(conn, verdict.reason)
                // A well-formed request with a foreign state is answered and counted like any
                // refusal.
                !handler.matches(verdict) -> refuse(conn, "state")
                else -> keepOpen = accept(conn, verdict)
            }
        } catch (_: IOException) {
            // An unreadable connection is just dropped.
        } finally {
            if (!keepOpen) conn.closeQuietly()
            container.remove(conn)
            slots.release()
        }
    }

    /**
     * Ends the listener for this connection and answers it with the return page. Returns false if
     * the listener had already ended.
     */
    private fun accept(conn: Socket, verdict: LoopbackVerdict): Boolean {
        // If the listener already ended, this connection gets no page and finish never runs.
        if (!ended.compareAndSet(false, true)) return false
        server.closeQuietly()
        for (open in container.toList()) if (open !== conn) open.closeQuietly()
        log("accepted")
        // The page shows what the handler made of the verdict, or FAILED if it threw.
        var outcome = PageKind.FAILED
        try {
            // If finish throws, FAILED is still written and onEnd still runs; the exception then
            // propagates.
            outcome = handler.finish(verdict)
        } finally {
            try {
                conn.write(ReturnPage.response("200 OK", page(outcome)))
            } catch (_: IOException) {
                // The browser has gone.
            }
            conn.closeQuietly()
            onEnd(LoopbackEnd.ACCEPTED)
        }
        return true
    }

    private fun refuse(conn: Socket, reason: String) {
        log("refused $reason")
        // An empty 404; its body says nothing about the flow.
        try {
            conn.write(ReturnPage.response("404 Not Found", ""))
        } catch (_: IOException) {
            // The client has walked away.
        }
        // The 256th refusal, state mismatches included, ends the listener.
        if (junk.incrementAndGet() >= JUNK_CAP) end(LoopbackEnd.INTERRUPTED, "interrupted")
    }

    private fun readHead(conn: Socket): String? {
        val input = conn.getInputStream()
        val buffer = ByteArray(LoopbackRequest.MAX_HEAD_BYTES)
        var filled = 0
        val deadline = System.nanoTime() + READ_TIMEOUT_MS * 1_000_000L
        while (true) {
            val left = (deadline - System.nanoTime()) / 1_000_000L
            // Checked before setting soTimeout, because a zero timeout would mean waiting forever.
            if (left <= 0) return null
            // The deadline spans all reads, so a client trickling bytes is still cut off after 3
            // s.
            conn.soTimeout = left.toInt()
            val n = try {
                input.read(buffer, filled, buffer.size - filled)
            } catch (_: SocketTimeoutException) {
                return null
            }
            // End of stream before the blank line drops the connection with no answer and no junk
            // count.
            if (n < 0) return null
            filled += n
            val end = indexOfBlank(buffer, filled)
            // The head stops before the blank line; ISO-8859-1 maps each byte to one char, so
            // decoding never fails.
            if (end >= 0) return String(buffer, 0, end, Charsets.ISO_8859_1)
            if (filled == buffer.size) return OVERSIZE
        }
    }

    // Marks a head that does not fit the buffer; it is refused as malformed.
    private val OVERSIZE = "\u0000oversize"

    private fun indexOfBlank(b: ByteArray, n: Int): Int {
        var i = 0
        while (i <= n - 4) {
            if (b[i] == '\r'.code.toByte() && b[i + 1] == '\n'.code.toByte() &&
                b[i + 2] == '\r'.code.toByte() && b[i + 3] == '\n'.code.toByte()
            ) {
                return i
            }
            i++
        }
        return -1
    }

    private fun Socket.write(bytes: ByteArray) {
        val out = getOutputStream()
        out.write(bytes)
        out.flush()
    }

    private fun Closeable.closeQuietly() {
        try {
            close()
        } catch (_: IOException) {
            // Either way the resource is gone.
        }
    }
}
