package com.talsatix.app.ui

/** A download entry of an item menu: its [label], and whether it removes. */
data class DownloadEntry(val label: String, val isRemove: Boolean)
