package com.talsatix.desktop.notify

/**
 * The notification transport: surface a notification and deliver a click back.
 * [NoNotifier] is the no-op when no notification server is running.
 */
interface Notifier {
    /** Surfaces [note]; [onClick] runs when the popup is activated. */
    fun show(
        note: Note,
        onClick: () -> Unit,
    )

    /** Releases the transport. */
    fun close()

    /** Whether the transport can still deliver. */
    val live: Boolean
}
