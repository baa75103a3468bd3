package com.talsatix.shared.nearby

/** A point on the earth in degrees. */
data class GeoPoint(val lat: Double, val lng: Double)
