package com.talsatix.app.store

import com.talsatix.shared.library.HistoryRow
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.store.RecordKind

/** The Library as drawn: followed shows, favourite stations, the history, newest first, and favourite books. */
data class LibraryView(
    val podcasts: List<LibraryRow> = emptyList(),
    val stations: List<LibraryRow> = emptyList(),
    val history: List<HistoryRow> = emptyList(),
    val books: List<LibraryRow> = emptyList(),
) {
    /** The listener's stations: the favourites, then those played, once each. */
    val yours: List<LibraryRow>
        get() = (stations + history.filter { it.kind == RecordKind.STATION }.map {
            LibraryRow(it.id, RecordKind.STATION, it.item?.stationSlug, it.title, it.artwork)
        }).distinctBy { it.id }
}
