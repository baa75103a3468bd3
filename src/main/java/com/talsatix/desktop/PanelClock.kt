/*
 * Supplies the current wall-clock time in milliseconds as the panel's time source.
 */
package com.talsatix.desktop

object PanelClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
