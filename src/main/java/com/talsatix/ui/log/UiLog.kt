package com.talsatix.ui.log

/** Receives the UI's log lines. */
fun interface UiLogSink {
    fun line(tag: String, message: String)
}

/** The UI's log: lines go to [sink], and are dropped while none is set. */
object UiLog {
    @Volatile
    var sink: UiLogSink? = null

    fun i(tag: String, message: String) {
        sink?.line(tag, message)
    }
}
