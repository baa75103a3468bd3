package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem

/** Null when [item] can be downloaded, else the refusal: live streams and HLS episodes only stream. */
fun downloadable(item: PlayableItem): DownloadAdd? = when {
    item.kind.isLive() -> DownloadAdd.REFUSED_LIVE
    item.source.href.substringBefore('#').substringBefore('?').lowercase().endsWith(".m3u8") -> DownloadAdd.REFUSED_STREAM_ONLY
    else -> null
}
