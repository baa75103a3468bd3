/*
 * Runs HttpSyncTransport against a JDK HttpServer on loopback. It checks request signing, the
 * mapping of the API origin onto a local one through the oc.origin system property, revocation on
 * a 401, and how ObservedTransport reports reachability to a ConnectionMonitor.
 */
package com.talsatix.shared.sync

import com.sun.net.httpserver.HttpServer
import com.talsatix.shared.auth.Credentials
import com.talsatix.shared.auth.DeviceToken
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class HttpSyncTransportTest {
    private val account = AccountId("acct-1")
    private val token = DeviceToken("tok-123")
    private val revoked = mutableListOf<Pair<AccountId, DeviceToken>>()
    /**
     * Hands out the token only for the test account and records each revocation together with the
     * token that was sent.
     */
    private val credentials = object : Credentials {
        override fun tokenFor(account: AccountId) = token.takeIf { account == this@HttpSyncTransportTest.account }
        override fun revoked(account: AccountId, sent: DeviceToken) {
            revoked += account to sent
        }
    }
    private val seen = mutableListOf<String>()
    /**
     * Binding to port 0 on loopback gets a free port. Each request is logged with its method, URI
     * and Authorization header, paths ending in /gone get 401, and every answer carries the ETag
     * "e1".
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            seen += "${ex.requestMethod} ${ex.requestURI} auth=${ex.requestHeaders.getFirst("Authorization")}"
            val status = if (ex.requestURI.path.endsWith("/gone")) 401 else 200
            val body = "{\"ok\":true}".toByteArray()
            ex.responseHeaders.add("ETag", "\"e1\"")
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val transport = HttpSyncTransport("https://api.app.example", credentials, "TalsaTix/test (Linux)")

    private fun pointAt(port: Int) {
        // The transport reads this property and sends requests to this origin instead of its
        // configured one.
        System.setProperty("oc.origin", "http://localhost:$port/")
    }

    @AfterTest
    fun stop() {
        server.stop(0)
        // System properties are JVM-wide, so the override is cleared for later tests.
        System.clearProperty("oc.origin")
    }

    @Test
    fun signedRequestCarriesTheTokenAndReachesTheMappedOrigin() {
        pointAt(server.address.port)
        val answer = transport.exchange(SyncRequest("GET", "/v1/library?since=4", account = account))
        assertEquals(SyncAnswer.Http(200, "{\"ok\":true}", "\"e1\""), answer)
        transport.exchange(SyncRequest("GET", "/v1/open"))
        // The configured host becomes the first path segment on the local origin, and the request
        // without an account goes unsigned.
        assertEquals(
            listOf("GET /api.app.example/v1/library?since=4 auth=Bearer tok-123", "GET /api.app.example/v1/open auth=null"),
            seen,
        )
        assertEquals(emptyList(), revoked)
    }

    @Test
    fun unauthorizedAnswerReportsTheTokenRevoked() {
        pointAt(server.address.port)
        val answer = transport.exchange(SyncRequest("POST", "/v1/gone", body = "{}", account = account))
        assertEquals(401, (answer as SyncAnswer.Http).status)
        // The 401 reports the exact token that was sent as revoked.
        assertEquals(listOf(account to token), revoked)
    }

    @Test
    fun refusedConnectionIsUnreachableAndTheMonitorGoesDown() {
        // Binding a socket and then closing it yields a loopback port with nothing listening, so
        // connecting is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        var now = 1_000L
        val monitor = ConnectionMonitor(object : StoreClock {
            override fun wallMs() = now
        })
        val heard = mutableListOf<ConnectionMonitor.State>()
        monitor.addListener { heard += it }
        val observed = ObservedTransport(transport, monitor)

        pointAt(closedPort)
        now = 2_000L
        assertEquals(SyncAnswer.Unreachable(UnreachableReason.CONNECTION), observed.exchange(SyncRequest("GET", "/v1/x")))
        assertEquals(ConnectionMonitor.State(Reachability.DOWN, 2_000L), monitor.state)

        pointAt(server.address.port)
        now = 3_000L
        observed.exchange(SyncRequest("GET", "/v1/x"))
        assertEquals(listOf(Reachability.DOWN, Reachability.ONLINE), heard.map { it.reachability })
        // Recovery moves the monitor to ONLINE and restarts its since time at the clock's 3 000.
        assertEquals(3_000L, monitor.state.sinceMs)
    }
}
