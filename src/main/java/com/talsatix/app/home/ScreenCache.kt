package com.talsatix.app.home

import com.talsatix.shared.store.StoredScreen

/** Server answers kept per screen key, with their etag. */
interface ScreenCache {
    fun read(screen: String): StoredScreen?
    fun put(screen: String, etag: String?, body: String)
}
