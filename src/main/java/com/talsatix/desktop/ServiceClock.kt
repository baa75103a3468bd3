/*
 * Wall-clock milliseconds, given to services as an injectable time source.
 */
package com.talsatix.desktop

object ServiceClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
