package com.talsatix.desktop.shell

import com.talsatix.app.player.nowShareUrl
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.player.PlayableItem

/** Builds the share URL for the now-playing item. */
internal val nowShareRef: (PlayableItem, CatalogStation?) -> String? = ::nowShareUrl
