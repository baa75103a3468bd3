package com.talsatix.desktop.download

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.desktop.platform.AnonymousCredentials
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.db.TalsaTixDatabase
import com.talsatix.shared.store.jdbcDiskFullProbe
import com.talsatix.shared.sync.HttpSyncTransport
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** The server stand-in (stubs/server.py) on a free port, started from [fixture] (JSON). */
class StubServer(fixture: String) : AutoCloseable {
    private val dir = Files.createTempDirectory("stub")
    private val out = dir.resolve("out.txt")
    private val process = ProcessBuilder(
        "python3", "stubs/server.py", "--port", "0", "--fixture", Files.writeString(dir.resolve("fixture.json"), fixture).toString(),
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
    }

    /** The transport to the content origin [host], as the app's anonymous transports send. */
    fun transport(host: String = "stream-origin.example") = HttpSyncTransport("$base/$host", AnonymousCredentials, "test")

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
    }

    companion object {
        val direct = Executor { it.run() }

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
