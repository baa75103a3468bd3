package com.talsatix.shared.download

/** Why a download failed; NONE while it has not. */
enum class DownloadFailure { NONE, DISK_FULL, SOURCE, OTHER }
