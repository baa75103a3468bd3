package com.talsatix.app

import com.sun.net.httpserver.HttpServer
import com.talsatix.app.home.HomeSettings
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.taste.TasteSettings
import com.talsatix.desktop.platform.AnonymousCredentials
import com.talsatix.shared.store.StoredPosition
import com.talsatix.shared.store.StoredScreen
import com.talsatix.shared.sync.HttpSyncTransport
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executor

/** Runs work at once on the calling thread, so a controller's io/net/main hops finish before it returns. */
val direct = Executor { it.run() }

/** One answer of [TestContent]: status, body and etag. */
data class Answer(val status: Int, val body: String, val etag: String? = null)

/**
 * An in-process server for the content origins, reached through the origin setting: a route is
 * the request path (with the origin host first) and gets the query and the If-None-Match header.
 */
class TestContent : AutoCloseable {
    val routes = HashMap<String, (Map<String, String>, String?) -> Answer>()
    val hits = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            synchronized(hits) { hits += ex.requestURI.path }
            val a = routes[ex.requestURI.path]?.invoke(query, ex.requestHeaders.getFirst("If-None-Match")) ?: Answer(404, "{}")
            a.etag?.let { ex.responseHeaders.add("ETag", it) }
            val bytes = a.body.toByteArray()
            ex.sendResponseHeaders(a.status, if (a.status == 304) -1 else bytes.size.toLong())
            if (a.status != 304) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        start()
    }

    init {
        System.setProperty("oc.origin", "http://127.0.0.1:${server.address.port}")
    }

    fun route(path: String, body: String) {
        routes[path] = { _, _ -> Answer(200, body) }
    }

    val transport = HttpSyncTransport("https://stream-origin.example", AnonymousCredentials, "TalsaTix/test")

    override fun close() {
        server.stop(0)
        System.clearProperty("oc.origin")
    }
}

class MapCache : ScreenCache {
    val rows = HashMap<String, StoredScreen>()
    override fun read(screen: String) = rows[screen]
    override fun put(screen: String, etag: String?, body: String) {
        rows[screen] = StoredScreen(etag, body, 0L)
    }
}

class MapSettings : HomeSettings {
    val values = HashMap<String, String>()
    override fun get(key: String) = values[key]
    override fun put(key: String, value: String) {
        values[key] = value
    }
    override fun bookPosition(bookId: String): StoredPosition? = null
}

class MapTastes : TasteSettings {
    val values = HashMap<String, String>()
    override fun get(key: String) = values[key]
    override fun put(key: String, value: String): Boolean = true.also { values[key] = value }
}
