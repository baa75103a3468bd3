package com.talsatix.shared.download

/** A book's chapter downloads: running or waiting, finished, failed, and all rows. */
data class BookSummary(val active: Int, val done: Int, val failed: Int, val total: Int)

fun bookSummary(rows: List<DownloadRow>): BookSummary = BookSummary(
    active = rows.count { it.state == DownloadState.QUEUED || it.state == DownloadState.DOWNLOADING },
    done = rows.count { it.state == DownloadState.DONE },
    failed = rows.count { it.state == DownloadState.FAILED },
    total = rows.size,
)
