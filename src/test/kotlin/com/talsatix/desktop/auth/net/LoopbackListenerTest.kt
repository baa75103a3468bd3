/*
 * Checks LoopbackRequest.parse on raw request heads and LoopbackListener over a real socket. The
 * parse test maps each malformed head to the reason its Refuse must carry. The listener test wires
 * a handler that matches only an Accept with state "mine" and records the code, then sends a wrong
 * path, a wrong state and the matching return, and checks the status, headers and body of each
 * reply.
 */
package com.talsatix.desktop.auth.net

import com.talsatix.desktop.auth.LoopbackRequest
import com.talsatix.desktop.auth.LoopbackVerdict
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class LoopbackListenerTest {
    /**
     * Builds only the request head, without the blank line that ends it, which is all parse is
     * given.
     */
    private fun head(target: String, host: String = "127.0.0.1:5000", method: String = "GET") =
        "$method $target HTTP/1.1\r\nHost: $host\r\nUser-Agent: t"

    @Test
    fun requestParsingAcceptsOnlyTheCallbackShape() {
        // The port 5000 passed to parse matches the Host header's port.
        val ok = assertIs<LoopbackVerdict.Accept>(LoopbackRequest.parse(head("/callback?code=abc_1&state=s-2"), 5000))
        assertEquals("abc_1" to "s-2", ok.code to ok.state)
        // An access_denied error that carries a state is a Cancel holding that state.
        assertEquals("s", assertIs<LoopbackVerdict.Cancel>(
            LoopbackRequest.parse(head("/callback?state=s&error=access_denied"), 5000)).state)
        // Expected refusals: POST fails on method; localhost and a repeated Host fail on host; a
        // trailing slash fails on path; a repeated code, a percent-encoded space, another error
        // name or a missing state fail on format.
        val refusals = mapOf(
            head("/callback?code=a&state=s", method = "POST") to "method",
            head("/callback?code=a&state=s", host = "localhost:5000") to "host",
            head("/callback?code=a&state=s") + "\r\nHost: 127.0.0.1:5000" to "host",
            head("/callback/?code=a&state=s") to "path",
            head("/callback?code=a&code=b&state=s") to "format",
            head("/callback?code=a%20b&state=s") to "format",
            head("/callback?state=s&error=server_error") to "format",
            head("/callback?code=a") to "format",
        )
        // The request is passed as the message, so a failing case names itself.
        for ((request, reason) in refusals) {
            assertEquals(reason, assertIs<LoopbackVerdict.Refuse>(LoopbackRequest.parse(request, 5000)).reason, request)
        }
    }

    /**
     * Sends one request and reads until the listener closes the connection; the 5-second socket
     * timeout makes a listener that never closes fail the read instead of hanging the test.
     */
    private fun exchange(port: Int, target: String): String = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 5000
        s.getOutputStream().write("GET $target HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n\r\n".toByteArray())
        String(s.getInputStream().readBytes(), Charsets.UTF_8)
    }

    @Test
    fun listenerAnswersJunkWith404AndTheMatchingReturnWith200() {
        val ends = LinkedBlockingQueue<LoopbackEnd>()
        val finished = LinkedBlockingQueue<String>()
        val handler = object : LoopbackHandler {
            override fun matches(verdict: LoopbackVerdict) = verdict is LoopbackVerdict.Accept && verdict.state == "mine"
            override fun finish(verdict: LoopbackVerdict): PageKind {
                finished.add((verdict as LoopbackVerdict.Accept).code)
                return PageKind.DONE
            }
        }
        val lane = Executors.newSingleThreadExecutor()
        // The page lambda wraps the PageKind name in a paragraph, which is why the success body
        // reads <p>DONE</p>.
        val listener = LoopbackListener(handler, { "<p>$it</p>" }, { false }, { ends.add(it) }, {}, lane)
        try {
            // open returns the port the listener bound.
            val port = listener.open()
            val notFound = exchange(port, "/other?code=a&state=mine")
            assertTrue(notFound.startsWith("HTTP/1.1 404 Not Found\r\n"), notFound)
            // A refusal has an empty body and closes the connection.
            assertTrue(notFound.endsWith("Content-Length: 0\r\nConnection: close\r\n\r\n"), notFound)
            // A well-formed return for another flow is refused the same way.
            assertTrue(exchange(port, "/callback?code=a&state=theirs").startsWith("HTTP/1.1 404"))

            val done = exchange(port, "/callback?code=c0de&state=mine")
            assertTrue(done.startsWith("HTTP/1.1 200 OK\r\n"), done)
            assertTrue(done.contains("Content-Type: text/html; charset=utf-8"))
            assertTrue(done.endsWith("\r\n\r\n<p>DONE</p>"), done)
            // The handler's finish must run once with the accepted code, and the end must be
            // reported as ACCEPTED.
            assertEquals("c0de", finished.poll(5, TimeUnit.SECONDS))
            assertEquals(LoopbackEnd.ACCEPTED, ends.poll(5, TimeUnit.SECONDS))
        } finally {
            listener.close()
            lane.shutdownNow()
        }
        // Closing the listener must not report a further end after ACCEPTED.
        assertTrue(ends.isEmpty())
    }
}
