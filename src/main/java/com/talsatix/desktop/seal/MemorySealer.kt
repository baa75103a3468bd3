package com.talsatix.desktop.seal

import com.talsatix.shared.auth.Opened
import com.talsatix.shared.auth.Sealer

/**
 * A sealer whose key lives only in memory, so nothing it seals can be
 * opened after the process ends.
 */
class MemorySealer : Sealer {

    private val inner = AesGcmSealer(MemoryKeySource())

    override fun seal(name: String, bytes: ByteArray): ByteArray = inner.seal(name, bytes)

    /**
     * [Opened.KeyGone] is reported as [Opened.Transient].
     */
    override fun open(name: String, sealed: ByteArray): Opened =
        when (val opened = inner.open(name, sealed)) {
            // With a memory-only key, having no key is the normal state in a new process, so it is
            // reported as transient rather than as a lost key.
            Opened.KeyGone -> Opened.Transient
            else -> opened
        }

    override fun toString(): String = "MemorySealer"
}
