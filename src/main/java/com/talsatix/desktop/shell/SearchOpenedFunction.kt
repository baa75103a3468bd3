package com.talsatix.desktop.shell

import com.talsatix.app.search.SearchController
import com.talsatix.shared.search.SearchRow

/** Reports an opened search row to the search controller. */
internal class SearchOpenedFunction(private val search: SearchController) : (SearchRow) -> Unit {
    /**
     * Lets the controller serve wherever a (SearchRow) -> Unit callback is expected.
     */
    override fun invoke(row: SearchRow) {
        search.opened(row)
    }
}
