package com.talsatix.desktop.audio.http

import kotlin.ranges.LongRange

/** Per-request options of a media fetch. */
data class MediaRequest(
    val icy: Boolean = false,
    val range: LongRange? = null,
    val keepAlive: Boolean = false,
    /** Start offset of an open-ended range request. */
    val rangeFrom: Long? = null,
)
