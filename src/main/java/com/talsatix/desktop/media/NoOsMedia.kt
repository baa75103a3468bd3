/*
 * A media integration that ignores every published state and every close.
 */
package com.talsatix.desktop.media

/** No-op OsMedia. */
object NoOsMedia : OsMedia {
    override fun publish(s: OsMediaState) {}
    override fun close() {}
}
