package com.talsatix.desktop.gallery

import com.talsatix.ui.strings.OcStr

/** The string keys the Now Playing gallery screen passes in place of real
 *  content. */
internal object NowPlayingKeys {
    /**
     * Plain string constants, not OcStr keys; DERIVED is RING with a ".now" suffix.
     */
    const val RING = "gallery.np.ring"
    const val TITLE = "gallery.np.title"

    const val DERIVED = "gallery.np.ring.now"

    val title = OcStr.home_greeting_hello
    val subtitle = OcStr.tab_search

    val chapters = listOf(OcStr.np_details, OcStr.go_to_show, OcStr.np_section_unavailable)

    val track = OcStr.tab_home
    val artist = OcStr.tab_you
    val stationName = OcStr.tab_library
    val about = OcStr.library_empty_stations

    /**
     * 600,000 ms is ten minutes.
     */
    const val DURATION_MS = 600_000L
}
