package com.talsatix.app.download

import com.talsatix.shared.download.DownloadRow

/** The downloads as the screens draw them: the rows, live percents by item id, and whether they wait for the network. */
data class DownloadsUi(val rows: List<DownloadRow>, val percent: Map<String, Int>, val waitingForNetwork: Boolean)
