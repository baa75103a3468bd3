package com.talsatix.app.store

/** The segments of the Library screen; the names are what the slots' segment counts key on. */
enum class LibrarySegment { PODCASTS, SAVED, BOOKMARKS, DOWNLOADS, STATIONS, HISTORY, RECORDINGS }
