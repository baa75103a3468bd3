package com.talsatix.app.player

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.player.PlayableItem

/** Sharing what plays: [text] is the link offered (null for none), [send] shares it. */
class NowShare(
    val text: (PlayableItem, CatalogStation?) -> String?,
    val send: (PlayableItem, CatalogStation?) -> Unit,
)
