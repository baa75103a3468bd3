/*
 * Posts desktop popups through the freedesktop notifications service over a private bus connection
 * and sends each popup's activation back to its caller. [show] queues every Notify call on [lane]
 * and records the returned id in [clicks]. The two signal handlers registered at construction take
 * entries out of that map: ActionInvoked runs the stored callback on [lane], and
 * NotificationClosed only drops it. After [close], queued shows return without touching the bus.
 */
package com.talsatix.desktop.notify.dbus

import com.talsatix.desktop.notify.Note
import com.talsatix.desktop.notify.Notifier
import org.freedesktop.dbus.types.UInt32
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The freedesktop-notifications client: posts a passive popup and routes its
 * activation back to the caller.
 *
 * Every bus call runs on [lane]. After [close], queued popups are no-ops.
 */
class DbusNotifier(
    busAddress: String?,
    private val lane: Executor,
    private val log: (String) -> Unit,
) : Notifier {
    private val connection = connect(busAddress)
    /**
     * Click callbacks keyed by notification id; removing the entry before running it means each
     * stored callback runs at most once.
     */
    private val clicks = ConcurrentHashMap<Long, () -> Unit>()
    private val closed = AtomicBoolean(false)

    /** @GuardedBy lane — only [show] touches it. */
    private var last = 0L

    init {
        connection.addSigHandler(Notifications.ActionInvoked::class.java) { s ->
            clicks.remove(s.notificationId.toLong())?.let { lane.execute(it) }
        }
        connection.addSigHandler(Notifications.NotificationClosed::class.java) { s ->
            clicks.remove(s.notificationId.toLong())
        }
    }

    override val live get() = !closed.get()

    override fun show(
        note: Note,
        onClick: () -> Unit,
    ) {
        lane.execute {
            if (closed.get()) return@execute
            try {
                val n =
                    connection.getRemoteObject(
                        NOTIFY_NAME,
                        NOTIFY_PATH,
                        Notifications::class.java,
                    )
                // Replacing the previous id updates the popup in place.
                val id =
                    n.Notify(
                        "TalsaTix",
                        UInt32(last),
                        "",
                        note.title,
                        note.body,
                        listOf("default", note.action),
                        emptyMap(),
                        -1,
                    ).toLong()
                // A new id means the server made a fresh popup, so the old id's callback is
                // dropped; a reused id is simply overwritten below.
                if (last != 0L && last != id) clicks.remove(last)
                clicks[id] = onClick
                last = id
                log("notify shown")
            } catch (e: Exception) {
                log("notify failed ${e::class.java.simpleName}")
            }
        }
    }

    override fun close() {
        // compareAndSet makes repeat calls no-ops, and a failing disconnect is swallowed.
        if (closed.compareAndSet(false, true)) runCatching { connection.disconnect() }
    }
}
