package com.talsatix.app.player

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.library.showPageUrl
import com.talsatix.shared.nav.siteUrl
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind

/** The site page of an episode item; null when the item names no show and episode. */
fun episodeShareUrl(item: PlayableItem): String? {
    val show = item.ref?.podcastSlug ?: return null
    val episode = item.ref.episodeSlug ?: return null
    return showPageUrl(show) + "/" + episode
}

/** The link to share for what plays: the station's page or the episode's; null for others. */
fun nowShareUrl(item: PlayableItem, station: CatalogStation?): String? = when (item.kind) {
    PlayableKind.RADIO -> (item.stationSlug ?: station?.slug)?.let { siteUrl("/radio/$it", null) }
    PlayableKind.PODCAST_EPISODE -> episodeShareUrl(item)
}
