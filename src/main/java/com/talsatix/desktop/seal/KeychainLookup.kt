package com.talsatix.desktop.seal

/**
 * What asking the OS said. A refusal is [Failed], never [NotFound].
 */
sealed interface KeychainLookup {
    /**
     * A plain class rather than a data class, so the bytes take no part in equals or toString.
     */
    class Found(val data: ByteArray) : KeychainLookup {
        /** Never the bytes. */
        override fun toString(): String = "Found"
    }

    /** The OS answered, and no item is there. */
    data object NotFound : KeychainLookup

    /**
     * The OS answered with a failing status.
     */
    data class Failed(val status: Int) : KeychainLookup
}
