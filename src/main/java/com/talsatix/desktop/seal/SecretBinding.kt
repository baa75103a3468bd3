package com.talsatix.desktop.seal

/** The Secret Service calls the key source makes, one secret per [slot]. */
interface SecretBinding {
    fun lookup(slot: String): SecretLookup

    /** Null when stored. */
    fun store(slot: String, label: String, secret: ByteArray): SecretFailure?

    /** Null when cleared or absent. */
    fun clear(slot: String): SecretFailure?
}

/** What a Secret Service lookup said. */
sealed interface SecretLookup {
    class Found(val secret: ByteArray) : SecretLookup {
        override fun toString(): String = "Found"
    }

    data object NotFound : SecretLookup

    data class Failed(val failure: SecretFailure) : SecretLookup
}

/** A Secret Service error: its GError domain and code. */
data class SecretFailure(val domain: String, val code: Int)
