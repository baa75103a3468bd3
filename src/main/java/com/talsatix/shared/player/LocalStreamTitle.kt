package com.talsatix.shared.player

/** The live title a stream gives for [item]: the player's subtitle, when it is not the item's own. */
fun localStreamTitle(now: NowState?, item: PlayableItem?): String? {
    if (now == null || item == null || now.kind != PlayableKind.RADIO || now.mediaId != item.id) return null
    return now.subtitle?.trim()?.takeIf { it.isNotEmpty() && it != item.subtitle }
}
