package com.talsatix.desktop.download

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talsatix.desktop.platform.AnonymousCredentials
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.jdbcDiskFullProbe
import com.talsatix.shared.sync.HttpSyncTransport
import java.net.InetSocketAddress
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.random.Random

/** In-test content server on 127.0.0.1 (the screen tests use it; the podcast tests use [StubServer]): show pages, RSS feeds and media files (with Range) from maps the test changes while it runs. */
class PodcastServer : AutoCloseable {
    class Ep(val id: String, val title: String, val publishedAtMs: Long, val media: String)
    class Show(val id: String, val title: String, val episodes: MutableList<Ep> = mutableListOf())

    val shows = ConcurrentHashMap<String, Show>()
    val feeds = ConcurrentHashMap<String, String>()
    val media = ConcurrentHashMap<String, ByteArray>()
    val hits = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"
    val transport get() = HttpSyncTransport(origin, AnonymousCredentials, "test")

    init {
        server.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        server.start()
    }

    fun mediaUrl(name: String) = "$origin/media/$name"

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        hits.merge(path, 1, Int::plus)
        val parts = path.trim('/').split('/')
        when {
            parts.size == 3 && parts[0] == "v1" && parts[1] == "podcasts" -> shows[parts[2]]?.let { send(ex, 200, showJson(parts[2], it).toByteArray()) }
            parts.size == 2 && parts[0] == "feeds" -> feeds[parts[1]]?.let { send(ex, 200, it.toByteArray()) }
            parts.size == 2 && parts[0] == "media" -> media[parts[1]]?.let { sendRange(ex, it) }
            else -> null
        } ?: send(ex, 404, ByteArray(0))
    }

    private fun showJson(slug: String, s: Show) = """{"podcast":{"id":"${s.id}","slug":"$slug","title":"${s.title}"},"episodes":[""" +
        s.episodes.joinToString(",") {
            """{"id":"${it.id}","slug":"${it.id}","title":"${it.title}","audioUrl":"${mediaUrl(it.media)}","publishedAtMs":${it.publishedAtMs}}"""
        } + "]}"

    private fun sendRange(ex: HttpExchange, bytes: ByteArray) {
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
        if (from == null || from == 0) return send(ex, 200, bytes)
        ex.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        send(ex, 206, bytes.copyOfRange(from, bytes.size))
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    override fun close() = server.stop(0)

    companion object {
        val direct = Executor { it.run() }

        fun memoryStore(now: () -> Long = { 1_000L }) = LocalStore(
            JdbcSqliteDriver("jdbc:sqlite:", Properties(), TalsaTixDatabase.Schema),
            object : StoreClock { override fun wallMs() = now() }, jdbcDiskFullProbe, Random(1),
        )
    }
}
