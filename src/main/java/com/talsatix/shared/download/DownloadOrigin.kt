package com.talsatix.shared.download

/** Who asked for a download: the user or the auto-downloader. */
enum class DownloadOrigin { MANUAL, AUTO }
