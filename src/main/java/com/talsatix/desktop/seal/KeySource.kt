package com.talsatix.desktop.seal

/**
 * Backend contract for loading / persisting the seal key.
 */
interface KeySource {
    /** Human-readable backend name for doctor output/logs. */
    val kind: String

    /** Availability reason of this backend; [KeyringReason.AVAILABLE] unless overridden. */
    val reason: KeyringReason
        get() = KeyringReason.AVAILABLE

    /** Load the persisted key; [KeyLoad.Missing] on first run. */
    fun load(): KeyLoad

    /** Persist a key (overwrites). */
    fun store(key: ByteArray)

    /** Remove the stored key. */
    fun drop()
}
