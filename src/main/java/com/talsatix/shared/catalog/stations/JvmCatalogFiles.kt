package com.talsatix.shared.catalog.stations

import app.cash.sqldelight.db.SqlDriver
import com.talsatix.shared.catalogdb.CatalogDatabase
import java.io.File

/** The station catalogue files under [dir] on the JVM; the platform says how a file is opened. */
abstract class JvmCatalogFiles(val dir: File) {
    abstract fun createDriver(file: File): SqlDriver

    /** The catalogue file [name] under [dir], created with the schema when new. */
    fun open(name: String): CatalogDatabase = CatalogDatabase(createDriver(File(dir, name)))
}
