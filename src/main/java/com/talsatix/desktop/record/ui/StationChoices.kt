package com.talsatix.desktop.record.ui

/** Station choices for the picker: favorites, recents and search. */
interface StationChoices {
    /**
     * These are plain lists read as they are; only search answers through a callback.
     */
    val favorites: List<PickStation>
    val recents: List<PickStation>

    /** Looks up stations matching [query] and hands them to [done]. */
    fun search(query: String, done: (List<PickStation>) -> Unit)
}
