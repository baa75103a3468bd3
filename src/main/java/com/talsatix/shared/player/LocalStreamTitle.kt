package com.talsatix.shared.player

/** The live title a stream gives for [item], when the player shows one other than the item's own. */
fun localStreamTitle(now: NowState?, item: PlayableItem?): String? {
    if (now == null || item == null || now.kind != PlayableKind.RADIO || now.mediaId != item.id) return null
    return now.title.trim().takeIf { it.isNotEmpty() && it != item.title }
}
