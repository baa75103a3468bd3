package com.talsatix.desktop.seal

/**
 * The Windows DPAPI seam: protect/unprotect with a caller-supplied entropy blob.
 * [DpapiKeySource] always passes the entropy.
 */
interface DpapiApi {
    /** CurrentUser protect. */
    fun protect(plain: ByteArray, entropy: ByteArray): ByteArray

    /** CurrentUser unprotect. */
    fun unprotect(blob: ByteArray, entropy: ByteArray): ByteArray
}
