package com.talsatix.desktop.seal

import java.io.IOException

/** The key source where the OS has no key store: nothing can be loaded or kept. */
class NoKeySource(override val reason: KeyringReason) : KeySource {
    override val kind: String = "none"

    override fun load(): KeyLoad = KeyLoad.Unavailable

    override fun store(key: ByteArray) {
        throw IOException("no key store: $reason")
    }

    override fun drop() {}
}
