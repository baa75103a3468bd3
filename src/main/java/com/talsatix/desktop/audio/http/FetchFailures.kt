package com.talsatix.desktop.audio.http

import com.talsatix.shared.download.DownloadFailure

import java.io.IOException

// === failure classification (desktop transport) ===

/** Map a thrown failure to its download-failure bucket (desktop transport layer). */
fun failureOf(e: Throwable): DownloadFailure {
    // Checked before the `when` so a no-space error always lands in DISK_FULL, whatever bucket its
    // type would otherwise fall into.
    if (e is DiskFullException || (e is IOException && looksLikeNoSpace(e.message))) {
        return DownloadFailure.DISK_FULL
    }
    return when (e) {
        // HTTP errors and rejected or unreachable URLs: the source is at fault.
        is HttpStatusException, is UrlRejectedException, is NotDownloadableException,
        is TooManyRedirectsException -> DownloadFailure.SOURCE
        else -> DownloadFailure.OTHER
    }
}

/**
 * Case-insensitive substring match on the message; a null message never matches.
 */
private fun looksLikeNoSpace(m: String?): Boolean = m?.lowercase()?.let {
    it.contains("no space left") || it.contains("not enough space") ||
        it.contains("disk full") || it.contains("quota exceeded")
} ?: false

/** Is this worth retrying? Disk-full, cancellation and bad URLs are not. */
fun retriable(e: Throwable): Boolean = when {
    e is CancelledException -> false
    e is DiskFullException -> false
    e is NotDownloadableException -> false
    e is UrlRejectedException -> false
    // Only server errors (5xx), 408 and 429 are retried; e.g. 404 is not.
    e is HttpStatusException -> e.status >= 500 || e.status == 408 || e.status == 429
    // Other I/O errors retry unless the message reads like a full disk.
    e is IOException -> !looksLikeNoSpace(e.message)
    else -> false
}
