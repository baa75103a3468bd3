package com.talsatix.shared.catalog.stations

import app.cash.sqldelight.db.SqlCursor
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalogdb.CatalogDatabase
import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.nearby.distanceKm

/**
 * Reads the published station catalogue: the one file [StationCatalogService] points it at, or
 * nothing (every read empty) before the first catalogue is there.
 */
class StationCatalogReader internal constructor() {
    @Volatile
    internal var db: CatalogDatabase? = null

    private fun <T> read(sql: String, vararg args: Any?, row: (SqlCursor) -> T): List<T> =
        db?.let { d -> runCatching { d.select(sql, *args, row = row) }.getOrNull() }.orEmpty()

    private fun stations(where: String, vararg args: Any?, limit: Int): List<CatalogStation> = read(
        "SELECT id, slug, name, logo, stream_url, country, city, " +
            "(SELECT group_concat(genre) FROM station_genre g WHERE g.station_id = s.id) " +
            "FROM station s WHERE $where ORDER BY rank DESC, name LIMIT ?",
        *args, limit.toLong(),
    ) { c ->
        CatalogStation(
            c.getString(0)!!, c.getString(1)!!, c.getString(2)!!, c.getString(3), c.getString(4),
            c.getString(5), c.getString(6), c.getString(7)?.split(',').orEmpty(),
        )
    }

    /** Stations whose name holds every word of [query], best ranked first. */
    fun search(query: String, limit: Int): List<CatalogStation> {
        val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(6)
        if (words.isEmpty()) return emptyList()
        return stations(words.joinToString(" AND ") { "lower(name) LIKE ? ESCAPE '\\'" }, *words.map { "%" + it.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%" }.toTypedArray(), limit = limit)
    }

    /** Stations within [radiusKm] of [point], nearest first. */
    fun near(point: GeoPoint, limit: Int, radiusKm: Double = 100.0): List<CatalogStation> {
        val dLat = radiusKm / 111.0
        val dLng = radiusKm / (111.0 * Math.cos(Math.toRadians(point.lat)).coerceAtLeast(0.01))
        val placed = read(
            "SELECT id, lat, lon FROM station WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
            point.lat - dLat, point.lat + dLat, point.lng - dLng, point.lng + dLng,
        ) { c -> c.getString(0)!! to distanceKm(point, GeoPoint(c.getDouble(1)!!, c.getDouble(2)!!)) }
            .filter { it.second <= radiusKm }.sortedBy { it.second }.take(limit)
        val byId = placed.map { it.first }.chunked(500).flatMap { ids ->
            stations("id IN (${ids.joinToString(",") { "?" }})", *ids.toTypedArray(), limit = ids.size)
        }.associateBy { it.id }
        return placed.mapNotNull { byId[it.first] }
    }

    /** Stations of country [code] (ISO 3166-1 alpha-2), best ranked first. */
    fun inCountry(code: String, limit: Int): List<CatalogStation> = stations("country = ?", code.uppercase(), limit = limit)

    /** Stations of [genre], best ranked first. */
    fun ofGenre(genre: String, limit: Int): List<CatalogStation> =
        stations("id IN (SELECT station_id FROM station_genre WHERE genre = ?)", genre.lowercase(), limit = limit)

    /** The stations of [slugs] that the catalogue has. */
    fun bySlugs(slugs: List<String>): List<CatalogStation> = slugs.distinct().chunked(500).flatMap { part ->
        stations("slug IN (${part.joinToString(",") { "?" }})", *part.toTypedArray(), limit = part.size)
    }

    /** The best ranked stations. */
    fun top(limit: Int): List<CatalogStation> = stations("1 = 1", limit = limit)

    fun count(): Long = read("SELECT count(*) FROM station") { it.getLong(0)!! }.firstOrNull() ?: 0L

    /** When the published catalogue was fetched; null before there is one. */
    fun fetchedAtMs(): Long? = meta("fetched_at")?.toLongOrNull()

    internal fun meta(key: String): String? = read("SELECT value FROM catalog_meta WHERE key = ?", key) { it.getString(0) }.firstOrNull()
}
