package com.talsatix.shared.store

/** A cached server screen: its body, the etag it came with and when it was stored. */
data class StoredScreen(val etag: String?, val body: String, val atMs: Long)
