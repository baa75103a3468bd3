package com.talsatix.shared.store

/** A stored listening position and when it was written. */
data class StoredPosition(val input: PositionInput?, val updatedAtMs: Long)
