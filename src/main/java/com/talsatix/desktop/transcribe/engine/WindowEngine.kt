/*
 * Contract for closeable engines that transcribe one audio window at a time.
 */
package com.talsatix.desktop.transcribe.engine

/** The windowed-transcription contract. */
interface WindowEngine : AutoCloseable {
    fun transcribeWindow(chunk: FloatArray, language: Long?): WindowResult
}
