package com.talsatix.desktop.seal

/**
 * DPAPI error codes that mean the protected key is gone or damaged, so the
 * decision does not depend on the host binding.
 */
object DpapiCodes {
    /**
     * HRESULTs above 0x7FFFFFFF are stored as negative Ints, so comparison uses signed values.
     */
    const val ERROR_INVALID_DATA = 13
    const val NTE_BAD_DATA = -2146893819      // 0x80090005
    const val NTE_BAD_KEY_STATE = -2146893813 // 0x8009000B

    /** Codes that MUST be treated as KeyGone. */
    val KEY_GONE: Set<Int> = setOf(ERROR_INVALID_DATA, NTE_BAD_DATA, NTE_BAD_KEY_STATE)
}
