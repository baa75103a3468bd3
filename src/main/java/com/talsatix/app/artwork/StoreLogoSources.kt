/*
 * Builds the ordered list of station logo addresses for prefetching, without duplicates. It reads,
 * in this order, the Home blocks, the account's subscribed stations, the stations near a point and
 * the catalogue's top stations. distinct keeps each address at its first position, so a logo shown
 * on Home stays near the front even if it is also nearby.
 */
package com.talsatix.app.artwork

import com.talsatix.app.home.HomeUi
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind

/**
 * The station logos worth having before they are shown, most wanted first: the stations on Home,
 * the account's stations, the stations nearby, then the catalogue's best ranked.
 */
fun storeLogoSources(
    store: LocalStore,
    reader: StationCatalogReader,
    home: () -> HomeUi?,
    getNearby: () -> GeoPoint?,
    currentSource: () -> AccountId,
): List<String> {
    val onHome = home()?.blocks.orEmpty().flatMap { b ->
        when (b) {
            is HomeBlock.Shelf -> b.cards
            is HomeBlock.Chart -> b.cards
            is HomeBlock.Hero -> listOf(b.card)
        }
    }.filter { it.kind == CardKind.STATION }.mapNotNull { it.image }
    // A failure reading the library counts as no subscriptions, so the rest of the list is still
    // built. Only station rows that have a slug are then looked up in the catalogue.
    val mine = runCatching { store.libraryRows(currentSource(), LibraryList.SUBSCRIPTION) }.getOrDefault(emptyList())
        .filter { it.kind == RecordKind.STATION }.mapNotNull { it.slug }
    val mineLogos = reader.bySlugs(mine).mapNotNull { it.logo }
    // With no location the nearby part is empty; with one, the reader is asked for 100 stations
    // near it.
    val nearby = getNearby()?.let { p -> reader.near(p, 100).mapNotNull { it.logo } }.orEmpty()
    // The top 1000 stations fill the end of the list, after every more specific source.
    return (onHome + mineLogos + nearby + reader.top(1000).mapNotNull { it.logo }).distinct()
}
