package com.talsatix.shared.download

/** The answer to adding a download. */
enum class DownloadAdd { QUEUED, REQUEUED, ALREADY, REFUSED_DISK_FULL, REFUSED_STREAM_ONLY, REFUSED_LIVE }
