package com.talsatix.desktop.transcribe

/**
 * UI code and tests share these constants, so the test ids match.
 */
internal object TranscribeTestIds {
    /** Test id of the transcription note line. */
    const val NOTE = "desktop.transcribe.note"
}
