package com.talsatix.shared.auth

/** The outcome of [Sealer.open]. */
sealed interface Opened {
    class Data(val bytes: ByteArray) : Opened

    /** The key is gone or wrong: the entry can never be opened. */
    data object KeyGone : Opened

    /** The key could not be read now; the entry may open later. */
    data object Transient : Opened
}
