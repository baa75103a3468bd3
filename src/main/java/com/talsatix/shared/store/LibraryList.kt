package com.talsatix.shared.store

/** A list of the user library. */
enum class LibraryList { SUBSCRIPTION, STATION, BOOK }
