package com.talsatix.app.download

import com.talsatix.shared.download.BookSummary
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.downloadable
import com.talsatix.shared.download.percentOf
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.strings.OcStr

fun rowOf(ui: DownloadsUi, itemId: String): DownloadRow? = ui.rows.firstOrNull { it.item.id == itemId }

/** No row: add; a failed row: retry; any other (waiting, running, done): remove. */
fun downloadAction(row: DownloadRow?): DownloadAction = when (row?.state) {
    null -> DownloadAction.ADD
    DownloadState.FAILED -> DownloadAction.RETRY
    else -> DownloadAction.REMOVE
}

fun downloadGlyph(row: DownloadRow?, percent: Int?): DownloadGlyph = when (row?.state) {
    null -> DownloadGlyph.NONE
    DownloadState.QUEUED -> DownloadGlyph.QUEUED
    DownloadState.DOWNLOADING -> if (percent != null) DownloadGlyph.PROGRESS else DownloadGlyph.QUEUED
    DownloadState.DONE -> DownloadGlyph.DONE
    DownloadState.FAILED -> DownloadGlyph.FAILED
}

/** The text for a row's state; a running row shows its percent only when [includePercentInProgress]. */
fun downloadLabelKey(row: DownloadRow?, percent: Int?, waiting: Boolean, includePercentInProgress: Boolean): OcStr =
    when (row?.state) {
        null -> OcStr.downloads_download
        DownloadState.QUEUED, DownloadState.DOWNLOADING ->
            if (includePercentInProgress && !waiting) OcStr.downloads_progress else OcStr.downloads_remove
        DownloadState.DONE -> OcStr.downloads_remove
        DownloadState.FAILED -> if (row.failure == DownloadFailure.DISK_FULL) OcStr.downloads_no_space else OcStr.downloads_retry
    }

/** The live percent of a running row, else what its stored bytes say; 100 when done. */
fun percentFor(ui: DownloadsUi, row: DownloadRow): Int? = when (row.state) {
    DownloadState.DONE -> 100
    else -> ui.percent[row.item.id] ?: percentOf(row.bytesDone, row.bytesTotal)
}

/** A book can be downloaded when it has chapters and each of them can. */
fun bookDownloadable(items: List<PlayableItem>): Boolean = items.isNotEmpty() && items.all { downloadable(it) == null }

/** Running or all done: remove; failed and idle: retry; otherwise (the rest) download. */
fun bookDownloadAction(summary: BookSummary, chapters: Int): DownloadAction = when {
    summary.active > 0 -> DownloadAction.REMOVE
    summary.failed > 0 -> DownloadAction.RETRY
    summary.done >= chapters && chapters > 0 -> DownloadAction.REMOVE
    else -> DownloadAction.ADD
}

fun bookDownloadLabelKey(summary: BookSummary, chapters: Int, waiting: Boolean): OcStr = when {
    summary.active > 0 -> OcStr.downloads_book_progress
    summary.failed > 0 -> OcStr.downloads_retry
    summary.done >= chapters && chapters > 0 -> OcStr.downloads_remove_book
    else -> OcStr.downloads_download_book
}
