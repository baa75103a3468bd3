package com.talsatix.shared.store.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

/**
 * What the databases written by hand in the shape SQLDelight generates share (its generator does
 * not run under Maven): [Tables], a schema that creates its tables and migrates by SQLite
 * user_version, and rows read and written with their values bound as parameters.
 */
abstract class SqlDatabase(driver: SqlDriver) : TransacterImpl(driver) {

    open class Tables(private val tables: List<String>) : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            for (sql in tables) driver.execute(null, sql, 0)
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
    }

    /** The rows of [sql] with [args] bound to its `?` in order (String, Long, Int, Double, Boolean or null). */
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

    private fun SqlPreparedStatement.bind(args: Array<out Any?>) = args.forEachIndexed { i, a ->
        when (a) {
            null -> bindString(i, null)
            is String -> bindString(i, a)
            is Long -> bindLong(i, a)
            is Int -> bindLong(i, a.toLong())
            is Double -> bindDouble(i, a)
            is Boolean -> bindBoolean(i, a)
            else -> error("unbindable ${a.javaClass.simpleName}")
        }
    }
}
