package com.talsatix.desktop.record

/** Version of the recording terms. */
const val RECORDING_TERMS_VERSION = 1

/**
 * Per-account consent to the personal-recording terms, kept as a device setting under
 * `record.terms.<account>`. It counts only when the stored version is at least
 * [RECORDING_TERMS_VERSION], so a newer version of the terms asks again.
 */
class RecordingTerms(
    private val read: (key: String) -> String?,
    private val write: (key: String, value: String) -> Unit,
) {
    fun accepted(account: String): Boolean =
        (read(keyOf(account))?.toIntOrNull() ?: 0) >= RECORDING_TERMS_VERSION

    fun accept(account: String) = write(keyOf(account), "$RECORDING_TERMS_VERSION")

    private fun keyOf(account: String) = "record.terms.$account"
}
