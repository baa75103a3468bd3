package com.talsatix.shared.auth

/** Seals stored secrets under a key the platform keeps; [name] binds the bytes to their entry. */
interface Sealer {
    fun seal(name: String, bytes: ByteArray): ByteArray

    fun open(name: String, sealed: ByteArray): Opened
}
