package com.talsatix.shared.catalogdb

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

/**
 * One station catalogue file, written by hand in the shape SQLDelight generates (its generator
 * does not run under Maven): the stations with their place and genres, and the file's own facts
 * (`catalog_meta`, such as when it was fetched). [Schema] creates and migrates by user_version.
 */
class CatalogDatabase(driver: SqlDriver) : TransacterImpl(driver) {

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            for (sql in TABLES) driver.execute(null, sql, 0)
            return QueryResult.Unit
        }

        // Version 1 is the first schema, so there is no step yet; callers' callbacks still run.
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> {
            callbacks.filter { it.afterVersion in oldVersion until newVersion }
                .sortedBy { it.afterVersion }
                .forEach { it.block(driver) }
            return QueryResult.Unit
        }

        private val TABLES = listOf(
            """CREATE TABLE station (
              id TEXT NOT NULL PRIMARY KEY, slug TEXT NOT NULL, name TEXT NOT NULL, logo TEXT,
              stream_url TEXT, country TEXT, city TEXT, lat REAL, lon REAL,
              rank INTEGER NOT NULL DEFAULT 0)""",
            "CREATE INDEX station_country ON station (country, rank)",
            """CREATE TABLE station_genre (
              genre TEXT NOT NULL, station_id TEXT NOT NULL, PRIMARY KEY (genre, station_id))""",
            "CREATE TABLE catalog_meta (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)",
        )
    }

    /** The rows of [sql] with [args] bound to its `?` in order (String, Long, Double or null). */
    fun <T> select(sql: String, vararg args: Any?, row: (SqlCursor) -> T): List<T> =
        driver.executeQuery(null, sql, { c ->
            val out = ArrayList<T>()
            while (c.next().value) out += row(c)
            QueryResult.Value(out)
        }, args.size) { bind(args) }.value

    /** Runs [sql] with [args] bound as in [select]. */
    fun exec(sql: String, vararg args: Any?) {
        driver.execute(null, sql, args.size) { bind(args) }
    }

    fun close() = driver.close()

    private fun SqlPreparedStatement.bind(args: Array<out Any?>) = args.forEachIndexed { i, a ->
        when (a) {
            null -> bindString(i, null)
            is String -> bindString(i, a)
            is Long -> bindLong(i, a)
            is Int -> bindLong(i, a.toLong())
            is Double -> bindDouble(i, a)
            else -> error("unbindable ${a.javaClass.simpleName}")
        }
    }
}
