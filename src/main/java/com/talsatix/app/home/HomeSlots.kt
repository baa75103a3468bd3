package com.talsatix.app.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.talsatix.shared.catalog.CardPlay
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.HomeCard

/** What a Home card can do where Home is drawn: play it, or open its page. */
interface HomeActions {
    fun play(card: CardPlay)
    fun open(card: HomeCard)
}

/** Parts a platform draws in Home: the station shelf, and rings around clip cards (by card id). */
interface HomeSlots {
    val stationShelf: (@Composable (HomeBlock.Shelf, HomeActions, Modifier) -> Unit)?
    val clipRings: (@Composable (String) -> Unit)?
}

/** The platform's Home parts, or null for Home's own. */
val LocalHomeSlots: ProvidableCompositionLocal<HomeSlots?> = staticCompositionLocalOf { null }
