package com.talsatix.desktop.shell

/** Loads the search controller of the home catalog. */
fun CatalogScreens.loadSearch() {
    // Calls load every time; nothing here skips a repeated call.
    home.search.load()
}
