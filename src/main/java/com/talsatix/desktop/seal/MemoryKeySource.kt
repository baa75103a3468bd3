package com.talsatix.desktop.seal

/**
 * Keeps the key in memory only, for the life of the process.
 */
class MemoryKeySource : KeySource {

    override val kind: String = "memory"

    private var key: ByteArray? = null

    /**
     * Callers get a copy, so wiping what they were given leaves the held key intact.
     */
    @Synchronized
    override fun load(): KeyLoad = key?.copyOf()?.let { KeyLoad.Found(it) } ?: KeyLoad.Missing

    @Synchronized
    override fun store(key: ByteArray) {
        // The key is copied, so a caller wiping its array afterwards does not erase the stored
        // key.
        this.key = key.copyOf()
    }

    /** Wipes the key before forgetting it. */
    @Synchronized
    override fun drop() {
        key?.fill(0)
        key = null
    }
}
