package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem

/** One account's download of [item]; [parentId] is the item's show. */
data class DownloadRow(
    val item: PlayableItem,
    val state: DownloadState,
    val failure: DownloadFailure,
    val bytesDone: Long,
    val bytesTotal: Long?,
    val addedAtMs: Long,
    val origin: DownloadOrigin,
    val parentId: String?,
)
