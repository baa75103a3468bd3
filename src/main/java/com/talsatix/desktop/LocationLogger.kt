package com.talsatix.desktop

import com.talsatix.desktop.platform.OcLog

/** `OcLog.line` as the location service's logger callback. */
internal class LocationLogger(private val log: OcLog) : (String, String) -> Unit {
    /**
     * Both arguments pass to the log in the same order, unchanged.
     */
    override fun invoke(first: String, second: String) {
        log.line(first, second)
    }
}
