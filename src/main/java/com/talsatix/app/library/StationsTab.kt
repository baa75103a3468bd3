package com.talsatix.app.library

/** The tabs of the Library's stations segment. */
enum class StationsTab { FAVOURITES, PLAYED }
