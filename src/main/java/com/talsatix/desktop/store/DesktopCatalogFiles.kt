package com.talsatix.desktop.store

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.talsatix.shared.catalog.stations.JvmCatalogFiles
import com.talsatix.shared.catalogdb.CatalogDatabase
import java.io.File
import java.util.Properties

/**
 * Desktop [JvmCatalogFiles]: each catalog file under [dir] opens as a
 * SQLDelight-managed `jdbc:sqlite:` database with the [CatalogDatabase] schema.
 */
class DesktopCatalogFiles(dir: File) :
    JvmCatalogFiles(dir) {

    /**
     * Each catalog file gets its own driver on its absolute path. Passing the schema lets the
     * driver create the tables in a new file or migrate an older one by its SQLite user_version.
     */
    override fun createDriver(file: File): SqlDriver =
        JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}", Properties(), CatalogDatabase.Schema)
}
