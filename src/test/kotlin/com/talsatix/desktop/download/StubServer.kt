package com.talsatix.desktop.download

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.desktop.platform.AnonymousCredentials
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.jdbcDiskFullProbe
import com.talsatix.shared.sync.HttpSyncTransport
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * The server stand-in (stubs/server.py) on a free port, started from [fixture] (JSON; the
 * stand-in's own fixture when null). With [origin] the origin setting points the code's servers at it.
 */
class StubServer(fixture: String? = null, private val origin: Boolean = false) : AutoCloseable {
    private val dir = Files.createTempDirectory("stub")
    private val out = dir.resolve("out.txt")
    private val process = ProcessBuilder(
        listOf("python3", "stubs/server.py", "--port", "0") +
            (fixture?.let { listOf("--fixture", Files.writeString(dir.resolve("fixture.json"), it).toString()) } ?: emptyList()),
    ).redirectErrorStream(true).redirectOutput(out.toFile()).start()

    /** `http://127.0.0.1:PORT`; an origin's URLs are under `/<host>`. */
    val base: String

    init {
        val until = System.currentTimeMillis() + 10_000
        var line: String? = null
        while (line == null) {
            check(process.isAlive && System.currentTimeMillis() < until) { "stub did not start: ${Files.readString(out)}" }
            line = Files.readAllLines(out).firstOrNull { it.startsWith("listening on ") }
            if (line == null) Thread.sleep(20)
        }
        base = "http://127.0.0.1:" + line.removePrefix("listening on ")
        if (origin) System.setProperty("oc.origin", base)
    }

    /** The transport to the content origin [host], as the app's anonymous transports send. */
    fun transport(host: String = "stream-origin.example") = HttpSyncTransport("$base/$host", AnonymousCredentials, "test")

    /** Calls the account server as a device holding [token] would; the status. */
    fun status(method: String, path: String, token: String): Int = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("$base/api.app.example$path"))
            .header("Authorization", "Bearer $token").method(method, HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.discarding(),
    ).statusCode()

    /** Stops or resumes the server process, as a server that takes connections but never answers. */
    fun pause(paused: Boolean) {
        ProcessBuilder("sh", "-c", "kill -${if (paused) "STOP" else "CONT"} ${process.pid()}").start().waitFor()
    }

    override fun close() {
        if (origin) System.clearProperty("oc.origin")
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
    }

    companion object {
        fun memoryStore(now: () -> Long = { 1_000L }) = LocalStore(
            JdbcSqliteDriver("jdbc:sqlite:", Properties(), TalsaTixDatabase.Schema),
            object : StoreClock { override fun wallMs() = now() }, jdbcDiskFullProbe, Random(1),
        )

        /** A fixture of shows: slug to (id, title, episodes as (slug, appearsAfterS or null)). */
        fun shows(vararg shows: Triple<String, String, List<Pair<String, Int?>>>) = """{"podcasts": [""" +
            shows.joinToString(",") { (slug, id, eps) ->
                """{"slug": "$slug", "id": "$id", "title": "Show $slug", "episodes": [""" + eps.joinToString(",") { (ep, after) ->
                    """{"id": "$ep", "slug": "$ep", "title": "Ep $ep", "seconds": 10""" + (after?.let { """, "appearsAfterS": $it""" } ?: "") + "}"
                } + "]}"
            } + "]}"
    }
}
