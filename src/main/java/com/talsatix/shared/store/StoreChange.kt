package com.talsatix.shared.store

/**
 * One record change between the local store and the server: the [entity] ("setting", "library",
 * "play", "position"), its [key] as `pending_change` keeps it, the record as JSON or null when it
 * was removed, and when it changed.
 */
data class StoreChange(val entity: String, val key: String, val value: String?, val atMs: Long)
