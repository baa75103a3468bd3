package com.talsatix.app.home

/** The OS location permission as the nearby ask shows it. */
interface SystemLocationPermission {
    fun granted(): Boolean

    /** The explicit prompt; [done] gets (granted, blocked). */
    fun request(done: (granted: Boolean, blocked: Boolean) -> Unit)

    /** Opens the OS location settings, or null where there are none. */
    val openSettings: (() -> Unit)?

    /** Called after every change of access. */
    var onChange: (() -> Unit)?
}
