package com.talsatix.desktop.home

import com.talsatix.app.nearby.FixSource
import com.talsatix.app.nearby.LocationSource
import com.talsatix.shared.nearby.GeoPoint

/**
 * The no-GPS [LocationSource]: it never has permission, and every fix settles
 * at once with no point and [FixSource.NONE].
 */
internal object NoLocationSource : LocationSource {
    override fun hasPermission(): Boolean = false

    override fun fix(timeoutMs: Long, done: (GeoPoint?, FixSource) -> Unit) {
        // Calls done synchronously, before fix returns. No later callback follows.
        done(null, FixSource.NONE)
    }
}
