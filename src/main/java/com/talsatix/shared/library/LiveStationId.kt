package com.talsatix.shared.library

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.store.RecordKind

/** The catalogue id of the station a radio item plays: its station record, else its `radio:` id. */
fun liveStationId(item: PlayableItem): String? {
    if (item.kind != PlayableKind.RADIO) return null
    item.ref?.takeIf { it.kind == RecordKind.STATION }?.let { return it.id }
    return item.id.substringAfter("radio:", "").ifBlank { null }
}
