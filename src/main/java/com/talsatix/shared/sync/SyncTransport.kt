package com.talsatix.shared.sync

/** Sends one request to a server origin and returns the answer; it blocks. */
interface SyncTransport {
    fun exchange(request: SyncRequest): SyncAnswer
}
