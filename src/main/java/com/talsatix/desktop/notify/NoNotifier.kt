package com.talsatix.desktop.notify

/** The silent default — no notification server, no bus, or any failure. */
object NoNotifier : Notifier {
    /**
     * Callers can see that no popup will ever appear.
     */
    override val live = false

    /**
     * Drops the note and never calls onClick.
     */
    override fun show(
        note: Note,
        onClick: () -> Unit,
    ) = Unit

    override fun close() = Unit
}
