package com.talsatix.shared.catalogdb

import app.cash.sqldelight.db.SqlDriver
import com.talsatix.shared.store.db.SqlDatabase

/**
 * One station catalogue file, written by hand in the shape SQLDelight generates (its generator
 * does not run under Maven): the stations with their place and genres, and the file's own facts
 * (`catalog_meta`, such as when it was fetched). [Schema] creates and migrates by user_version.
 */
class CatalogDatabase(driver: SqlDriver) : SqlDatabase(driver) {

    object Schema : Tables(
        listOf(
            """CREATE TABLE station (
              id TEXT NOT NULL PRIMARY KEY, slug TEXT NOT NULL, name TEXT NOT NULL, logo TEXT,
              stream_url TEXT, country TEXT, city TEXT, lat REAL, lon REAL,
              rank INTEGER NOT NULL DEFAULT 0)""",
            "CREATE INDEX station_country ON station (country, rank)",
            """CREATE TABLE station_genre (
              genre TEXT NOT NULL, station_id TEXT NOT NULL, PRIMARY KEY (genre, station_id))""",
            "CREATE TABLE catalog_meta (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)",
        ),
    )

    fun close() = driver.close()
}
