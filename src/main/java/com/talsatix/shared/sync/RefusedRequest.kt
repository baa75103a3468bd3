package com.talsatix.shared.sync

/** A request that is never sent, for [reason]. */
class RefusedRequest(val reason: String) : RuntimeException("request refused: $reason")
