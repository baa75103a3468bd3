package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind

/** The station id of a live radio item; null for anything else. */
fun liveStationId(item: PlayableItem): String? =
    if (item.kind != PlayableKind.RADIO) null else item.ref?.id ?: item.stationSlug

/** [url] opened at [positionMs] (whole seconds, as `t=`). */
fun shareUrlAt(url: String, positionMs: Long): String =
    url + (if ('?' in url) "&" else "?") + "t=" + (positionMs / 1000).coerceAtLeast(0)
