/*
 * Every slot reuses an OcStr entry from another screen, so a key's text need not match its slot's
 * name.
 */
package com.talsatix.desktop.gallery

import com.talsatix.ui.strings.OcStr

/** The string keys the gallery screens pass in place of real content. */
internal object GalleryKeys {
    /**
     * Two keys in a fixed order; the list holds keys, not resolved text.
     */
    val tabs = listOf(OcStr.show_episodes, OcStr.show_about)

    val chip = OcStr.home_loading

    val pinned = OcStr.show_follow

    /**
     * Title and body share the empty-history pair.
     */
    val noticeTitle = OcStr.library_empty_history_title
    val noticeBody = OcStr.library_empty_history

    val factLabel = OcStr.show_website
    val factValue = OcStr.surf_empty

    val expandable = OcStr.library_empty_stations

    val memberOff = OcStr.show_following

    val play = OcStr.home_surf_play

    val field = OcStr.create_name
    val placeholder = OcStr.tab_home

    val gridTitle = OcStr.library_empty_podcasts

    val heading = OcStr.home_greeting_hello

    val plate = OcStr.tune_mix_save

    val playCircle = OcStr.library_empty_books
}
