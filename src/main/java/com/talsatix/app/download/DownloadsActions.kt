package com.talsatix.app.download

/** What the Downloads segment can do to its rows. */
interface DownloadsActions {
    fun remove(itemIds: List<String>)
    fun retry(itemId: String)
}
