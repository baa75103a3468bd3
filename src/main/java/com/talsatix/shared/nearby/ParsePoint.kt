package com.talsatix.shared.nearby

/** A point written as `lat,lng` (see [formatPoint]); null when absent, unreadable or off the globe. */
fun parsePoint(text: String?): GeoPoint? {
    val parts = text?.split(',')?.takeIf { it.size == 2 } ?: return null
    val lat = parts[0].trim().toDoubleOrNull() ?: return null
    val lng = parts[1].trim().toDoubleOrNull() ?: return null
    return GeoPoint(lat, lng).takeIf { lat in -90.0..90.0 && lng in -180.0..180.0 }
}

/** The point as [parsePoint] reads it, rounded to about a kilometre. */
fun formatPoint(p: GeoPoint): String = "%.2f,%.2f".format(java.util.Locale.ROOT, p.lat, p.lng)

/** The great-circle distance between two points in kilometres. */
fun distanceKm(a: GeoPoint, b: GeoPoint): Double {
    val r = Math.PI / 180
    val h = Math.pow(Math.sin((b.lat - a.lat) * r / 2), 2.0) +
        Math.cos(a.lat * r) * Math.cos(b.lat * r) * Math.pow(Math.sin((b.lng - a.lng) * r / 2), 2.0)
    return 2 * 6371.0 * Math.asin(Math.sqrt(h))
}
