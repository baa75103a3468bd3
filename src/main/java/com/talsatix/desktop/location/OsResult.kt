package com.talsatix.desktop.location

import com.talsatix.shared.nearby.GeoPoint

/** What one locator call produced: the access, and a point if it came with it. */
class OsResult(
    val access: OsAccess,
    val point: GeoPoint? = null,
    /**
     * How old the fix was (0 = fresh). Only a fix carries one; access-only
     * queries have no point, hence nothing to age.
     */
    val ageMs: Long = 0L,
)
