package com.talsatix.desktop.seal

/** The outcome of loading the seal key. */
sealed interface KeyLoad {
    /** A key is present and ready. */
    class Found(
        val key: ByteArray,
    ) : KeyLoad {
        // Keeps the key bytes out of logs.
        override fun toString(): String = "Found"
    }

    /** No key has been persisted yet (first run). */
    data object Missing : KeyLoad

    /** The store could not be read. */
    data object Unavailable : KeyLoad
}
