package com.talsatix.desktop.seal

/**
 * Defers the build of the real key source to the first call.
 */
internal class LazyKeySource(
    typeTag: String,
    build: () -> KeySource,
) : KeySource {
    override val kind: String = typeTag

    /**
     * The default lazy mode is synchronized, so build runs at most once, and reading reason also
     * triggers it.
     */
    private val delegate: KeySource by lazy(build)

    override val reason: KeyringReason
        get() = delegate.reason

    override fun load(): KeyLoad = delegate.load()

    override fun store(key: ByteArray) = delegate.store(key)

    override fun drop() = delegate.drop()

    override fun toString(): String = "LazyKeySource($kind)"
}
