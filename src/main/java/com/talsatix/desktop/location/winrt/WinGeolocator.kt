package com.talsatix.desktop.location.winrt

import java.awt.Desktop
import java.net.URI

// Async operation status values.
const val STATUS_STARTED = 0

const val STATUS_COMPLETED = 1

// HRESULT for "access denied".
const val E_ACCESSDENIED = -0x7FF8_FFFB

// Access status values surfaced to callers.
const val ACCESS_ALLOWED = 1

const val ACCESS_DENIED = 2

private const val POLL_MS = 50L

private const val STATUS_PROBE_MS = 5_000L

// Number of 100 ns ticks between 1601-01-01 and the Unix epoch.
private const val WINDOWS_TICKS_TO_UNIX_EPOCH: Long = 116_444_736_000_000_000L

/** 100 ns ticks since 1601 → age in ms (coerced ≥ 0; 0 = "now"). */
fun ageMsFromTicks(ticks: Long, nowMs: Long): Long =
    (nowMs - (ticks - WINDOWS_TICKS_TO_UNIX_EPOCH) / 10_000L).coerceAtLeast(0L)

/**
 * Does nothing when browsing is unavailable, so callers get no signal that the link was not
 * opened.
 */
private fun browseWithDesktop(uri: URI) {
    // Both checks are needed: getDesktop and browse each throw UnsupportedOperationException when
    // unsupported.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(uri)
    }
}
