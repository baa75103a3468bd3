package com.talsatix.desktop.location

/** The fail-safe default: no OS locator at all — permission unavailable, lane inert. */
object NoOsLocator : OsLocator {
    override val word = "none"
    override fun available() = false
    /**
     * This is non-null, so recheck never falls back to locate here.
     */
    override fun status(): OsAccess? = OsAccess.UNAVAILABLE
    /**
     * UNAVAILABLE is a known access, so it overwrites UNKNOWN in the source.
     */
    override fun request(timeoutMs: Long) = OsResult(OsAccess.UNAVAILABLE)
    override fun locate(timeoutMs: Long) = OsResult(OsAccess.UNAVAILABLE)

    override val openSettings: (() -> Unit)? = null
}
