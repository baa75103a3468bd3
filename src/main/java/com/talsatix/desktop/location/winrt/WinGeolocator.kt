package com.talsatix.desktop.location.winrt

import com.talsatix.desktop.location.OsAccess
import com.talsatix.desktop.location.OsLocator
import com.talsatix.desktop.location.OsResult
import com.talsatix.shared.nearby.GeoPoint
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

/**
 * The Windows [OsLocator] over the WinRT Geolocator. Each async operation is polled every
 * [POLL_MS] until it leaves [STATUS_STARTED] or the caller's time runs out, then cancelled and
 * closed. A denied access, answered or as an [E_ACCESSDENIED] error, reads as BLOCKED: only Settings
 * can lift it.
 */
class WinGeolocator(
    private val log: (String, String) -> Unit,
    private val api: WinRtApi = JnaWinRt(),
) : OsLocator {
    override val word = "winrt"

    override val openSettings: (() -> Unit)? = {
        runCatching { browseWithDesktop(URI("ms-settings:privacy-location")) }
        Unit
    }

    override fun available(): Boolean = runCatching { api.initialize(); api.canActivate() }
        .onFailure { log("location", "os winrt unavailable type=${it.javaClass.simpleName}") }
        .getOrDefault(false)

    /** Desktop apps get no prompt, so the access request answers at once with the current access. */
    override fun status(): OsAccess? = request(STATUS_PROBE_MS).access

    override fun request(timeoutMs: Long): OsResult = call(timeoutMs, { api.requestAccess() }) { op ->
        when (op.accessResult()) {
            ACCESS_ALLOWED -> OsResult(OsAccess.GRANTED)
            ACCESS_DENIED -> OsResult(OsAccess.BLOCKED)
            else -> OsResult(OsAccess.UNKNOWN)
        }
    }

    override fun locate(timeoutMs: Long): OsResult = call(timeoutMs, { api.getPosition() }) { op ->
        val fix = op.positionResult()
        OsResult(OsAccess.GRANTED, GeoPoint(fix.lat, fix.lng), ageMsFromTicks(fix.ticks, System.currentTimeMillis()))
    }

    /** Starts an operation, waits for it within [timeoutMs] and reads it; every failure is an access word. */
    private fun call(timeoutMs: Long, start: () -> WinAsync, read: (WinAsync) -> OsResult): OsResult = try {
        api.initialize()
        start().use { op ->
            val deadline = System.nanoTime() + timeoutMs * 1_000_000
            var status = op.status()
            while (status == STATUS_STARTED && System.nanoTime() < deadline) {
                Thread.sleep(POLL_MS)
                status = op.status()
            }
            when (status) {
                STATUS_COMPLETED -> read(op)
                STATUS_STARTED -> { op.cancel(); OsResult(OsAccess.UNKNOWN) }
                else -> OsResult(if (op.errorCode() == E_ACCESSDENIED) OsAccess.BLOCKED else OsAccess.UNKNOWN)
            }
        }
    } catch (e: WinRtException) {
        log("location", "os winrt failed hr=${e.hresult.toUInt().toString(16)}")
        OsResult(if (e.hresult == E_ACCESSDENIED) OsAccess.BLOCKED else OsAccess.UNKNOWN)
    } catch (t: Throwable) {
        log("location", "os winrt failed type=${t.javaClass.simpleName}")
        OsResult(OsAccess.UNKNOWN)
    }
}
