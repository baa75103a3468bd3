package com.talsatix.shared.nav

import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.StationHint

/** A place the shell can show. */
sealed interface Screen {
    /** The root screen of a tab. */
    data class Root(val tab: Tab) : Screen
    /** Opens and plays a station; not drawn, the shell hands it to the station opener. */
    data class PlayStation(val slug: String, val hint: StationHint? = null) : Screen
    data class Results(val query: String, val tab: SearchTab) : Screen
    data object Collections : Screen
    data class Collection(val slug: String) : Screen
    data class Book(val slug: String) : Screen
    data class Artist(val slug: String, val song: String? = null) : Screen
    data class Transcript(val podcastSlug: String, val episodeSlug: String) : Screen
    data class Show(val slug: String) : Screen
    data class Network(val slug: String) : Screen
    data class Episode(val podcastSlug: String, val episodeSlug: String) : Screen
    data object Charts : Screen
    data object RadioGuide : Screen
    data object Surf : Screen
    data object Nearby : Screen
    data object Preferences : Screen
    data object PodcastHub : Screen
    data object AudiobookHub : Screen
    data object Radio : Screen
    data object Genres : Screen
    data object Locations : Screen
    data class Genre(val slug: String) : Screen
    data class Country(val id: String, val name: String) : Screen
}

/** The kind of [screen] for logs: its type name, with the tab for a root. */
fun kindOf(screen: Screen): String = when (screen) {
    is Screen.Root -> "Root." + screen.tab.name
    else -> screen::class.simpleName ?: "Screen"
}
