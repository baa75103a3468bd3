package com.talsatix.desktop.seal

/** The keychain's generic-password calls; the Int results are OSStatus codes. */
interface SecItemApi {
    fun find(service: String, account: String): KeychainLookup

    fun add(service: String, account: String, label: String, secret: ByteArray): Int

    fun delete(service: String, account: String): Int
}
