package com.talsatix.shared.download

/** Where a download row stands. */
enum class DownloadState { QUEUED, DOWNLOADING, DONE, FAILED }
