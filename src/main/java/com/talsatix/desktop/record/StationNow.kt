/*
 * Pairs a station's nullable stream URL with its opt-out flag.
 */
package com.talsatix.desktop.record

class StationNow(val streamUrl: String?, val optOut: Boolean)
