package com.talsatix.desktop.download

import com.talsatix.app.download.DownloadAction
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.ui.strings.OcStr

/** The note for a refused add, or null when there is none. */
fun addNote(add: DownloadAdd): OcStr? = when (add) {
    // Only these two refusals get a note; any other result maps to null.
    DownloadAdd.REFUSED_DISK_FULL -> OcStr.downloads_no_space
    DownloadAdd.REFUSED_STREAM_ONLY -> OcStr.downloads_stream_only
    else -> null
}

/** The label for a download action. */
internal fun actionKey(a: DownloadAction): OcStr = when (a) {
    // No else branch, so an unlabelled action is a compile error.
    DownloadAction.ADD -> OcStr.downloads_download
    DownloadAction.REMOVE -> OcStr.downloads_remove
    DownloadAction.RETRY -> OcStr.downloads_retry
}
