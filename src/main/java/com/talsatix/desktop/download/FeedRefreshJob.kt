package com.talsatix.desktop.download

/** Minimum auto-refresh period. */
const val FEED_REFRESH_MIN_MS = 60_000L
