package com.talsatix.shared.catalog.stations

import com.talsatix.shared.catalog.dbl
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.long
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.str
import com.talsatix.shared.catalog.strs
import com.talsatix.shared.catalogdb.CatalogDatabase
import com.talsatix.shared.sources.HttpSourceTransport
import java.io.File

/** How a catalogue check ended. */
enum class CatalogRefresh { REUSED, DOWNLOADED, DISABLED, FAILED }

/**
 * The station catalogue on this computer: downloaded from [CATALOG_URL] into a new file under the
 * catalogue folder, then published to [reader] (the older files go). A catalogue younger than
 * [maxAgeMs] (unless the check is forced), or one the server says is unchanged, is kept as it is.
 */
class StationCatalogService(
    private val files: JvmCatalogFiles,
    private val transport: HttpSourceTransport,
    private val enabled: () -> Boolean,
    private val now: () -> Long,
    private val maxAgeMs: Long,
) {
    /** The reader of the published catalogue; the same object across downloads. */
    val reader = StationCatalogReader()

    private val lock = Any()

    /** Points [reader] at the newest catalogue file there is, if any. */
    fun publish() = synchronized(lock) {
        val newest = catalogFiles().firstOrNull() ?: return
        if (reader.db == null) reader.db = files.open(newest.name)
    }

    /** Downloads a new catalogue unless the one published is fresh (with [force], asks whatever its age). Blocking. */
    fun refresh(force: Boolean = false): CatalogRefresh = synchronized(lock) {
        if (!enabled()) return CatalogRefresh.DISABLED
        val fetched = reader.fetchedAtMs()
        if (!force && fetched != null && now() - fetched in 0 until maxAgeMs) return CatalogRefresh.REUSED
        val answer = transport.get(CATALOG_URL, reader.meta("etag").takeIf { fetched != null }) ?: return CatalogRefresh.FAILED
        if (answer.status == 304 && fetched != null) {
            reader.db?.exec("INSERT OR REPLACE INTO catalog_meta (key, value) VALUES ('fetched_at', ?)", now().toString())
            return CatalogRefresh.REUSED
        }
        if (answer.status != 200) return CatalogRefresh.FAILED
        val root = jsonObjectOf(answer.text())?.takeIf { it.containsKey("stations") } ?: return CatalogRefresh.FAILED
        files.dir.mkdirs()
        val name = "stations-${now()}.db"
        val db = files.open(name)
        val ok = runCatching { db.transaction { fill(db, root, answer.etag) } }.isSuccess
        if (!ok) {
            db.close()
            File(files.dir, name).delete()
            return CatalogRefresh.FAILED
        }
        val old = reader.db
        reader.db = db
        old?.close()
        catalogFiles().filter { it.name != name }.forEach { it.delete() }
        CatalogRefresh.DOWNLOADED
    }

    private fun fill(db: CatalogDatabase, root: kotlinx.serialization.json.JsonObject, etag: String?) {
        for (s in root.objs("stations")) {
            val id = s.str("id") ?: continue
            db.exec(
                "INSERT OR REPLACE INTO station (id, slug, name, logo, stream_url, country, city, lat, lon, rank) VALUES (?,?,?,?,?,?,?,?,?,?)",
                id, s.str("slug") ?: continue, s.str("name") ?: continue, s.str("logo"), s.str("streamUrl"),
                s.str("country")?.uppercase(), s.str("city"), s.dbl("lat"), s.dbl("lon"), s.long("rank") ?: 0L,
            )
            s.strs("genres").forEach { g -> db.exec("INSERT OR IGNORE INTO station_genre (genre, station_id) VALUES (?, ?)", g.lowercase(), id) }
        }
        db.exec("INSERT OR REPLACE INTO catalog_meta (key, value) VALUES ('fetched_at', ?)", now().toString())
        etag?.let { db.exec("INSERT OR REPLACE INTO catalog_meta (key, value) VALUES ('etag', ?)", it) }
    }

    /** The catalogue files, newest first. */
    private fun catalogFiles(): List<File> =
        files.dir.listFiles { f -> f.name.matches(FILE) }.orEmpty().sortedByDescending { it.name.removePrefix("stations-").removeSuffix(".db").toLongOrNull() ?: 0 }

    companion object {
        const val CATALOG_URL = "https://stream-origin.example/v1/catalog/stations"
        private val FILE = Regex("stations-\\d+\\.db")
    }
}
