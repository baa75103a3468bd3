package com.talsatix.app.nearby

import com.talsatix.shared.nearby.GeoPoint

/** Where a fix came from: none, the last one kept, or a fresh one. */
enum class FixSource { NONE, LAST, CURRENT }

/** The device location behind the nearby stations. */
interface LocationSource {
    /** Whether the OS lets the app read the location now. */
    fun hasPermission(): Boolean

    /** Asks for a fix within [timeoutMs]; [done] gets the point (or null) and where it came from. */
    fun fix(timeoutMs: Long, done: (GeoPoint?, FixSource) -> Unit)
}
