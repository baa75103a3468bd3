package com.talsatix.shared.sync

/** A server's answer, or why there is none. */
sealed interface SyncAnswer {
    data class Http(val status: Int, val body: String, val etag: String?) : SyncAnswer

    data class Unreachable(val reason: UnreachableReason) : SyncAnswer
}
