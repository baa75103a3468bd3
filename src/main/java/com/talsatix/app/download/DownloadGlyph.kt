package com.talsatix.app.download

/** What a download control shows. */
enum class DownloadGlyph { NONE, QUEUED, PROGRESS, DONE, FAILED }
