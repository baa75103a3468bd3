/*
 * Lets UI code log through the desktop OcLog by forwarding each line.
 */
package com.talsatix.desktop

import com.talsatix.desktop.platform.OcLog
import com.talsatix.ui.log.UiLogSink

/** Desktop [UiLogSink] backed by [OcLog]. */
internal class OcLogSink(
    private val log: OcLog,
) : UiLogSink {
    /**
     * Tag and message pass through unchanged.
     */
    override fun line(tag: String, message: String) { log.line(tag, message) }

}
