package com.talsatix.app.ui

import com.talsatix.shared.nav.Screen
import com.talsatix.ui.strings.OcStr

/** The More sheet's sections, in order. */
enum class MoreSection(val title: OcStr) {
    BROWSE(OcStr.more_section_browse),
    APP(OcStr.more_section_app),
    LEGAL(OcStr.more_section_legal),
}

/** Whether a row opens inside the app or on the site. */
enum class MoreStatus { NATIVE, WEB }

/** Where a row goes: a screen of the app, or a page by its path. */
sealed interface MoreTarget {
    data class Native(val screen: Screen) : MoreTarget
    data class Page(val path: String) : MoreTarget
}

data class MoreRow(
    val key: String,
    val label: OcStr,
    val target: MoreTarget,
    val status: MoreStatus,
    val section: MoreSection,
)

private fun native(key: String, label: OcStr, screen: Screen, section: MoreSection) =
    MoreRow(key, label, MoreTarget.Native(screen), MoreStatus.NATIVE, section)

private fun page(key: String, label: OcStr, path: String) =
    MoreRow(key, label, MoreTarget.Page(path), MoreStatus.WEB, MoreSection.LEGAL)

/** The More rows by section; preferences only when [signedIn]. */
fun moreSections(signedIn: Boolean): List<Pair<MoreSection, List<MoreRow>>> = listOf(
    MoreSection.BROWSE to listOf(
        native("collections", OcStr.more_collections, Screen.Collections, MoreSection.BROWSE),
        native("genres", OcStr.more_genres, Screen.Genres, MoreSection.BROWSE),
        native("locations", OcStr.more_locations, Screen.Locations, MoreSection.BROWSE),
        native("nearby", OcStr.more_nearby, Screen.Nearby, MoreSection.BROWSE),
        native("charts", OcStr.more_charts, Screen.Charts, MoreSection.BROWSE),
        native("guide", OcStr.more_radio_guide, Screen.RadioGuide, MoreSection.BROWSE),
        native("audiobooks", OcStr.more_audiobooks, Screen.AudiobookHub, MoreSection.BROWSE),
    ),
    MoreSection.APP to listOfNotNull(
        if (signedIn) native("preferences", OcStr.more_preferences, Screen.Preferences, MoreSection.APP) else null,
        MoreRow("help", OcStr.more_help, MoreTarget.Page("/help"), MoreStatus.WEB, MoreSection.APP),
    ),
    MoreSection.LEGAL to listOf(
        page("privacy", OcStr.more_privacy, "/privacy"),
        page("terms", OcStr.more_terms, "/terms"),
    ),
)

/** How many rows and sections the More sheet opens with. */
fun moreOpenCounts(signedIn: Boolean): Pair<Int, Int> =
    moreSections(signedIn).let { s -> s.sumOf { it.second.size } to s.size }
