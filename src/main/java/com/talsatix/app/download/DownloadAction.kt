package com.talsatix.app.download

/** What tapping a download control does. */
enum class DownloadAction { ADD, REMOVE, RETRY }
