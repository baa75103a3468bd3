@file:JvmName("NotifierKt")

package com.talsatix.desktop.notify

import com.talsatix.desktop.notify.dbus.DbusNotifier
import com.talsatix.desktop.notify.dbus.notificationsAvailable
import java.util.concurrent.Executor

/**
 * Detects the transport: the one real notifier only on Linux with a session bus and a
 * running notification server. [os], [env], and [log] are injected.
 */
fun notifierFor(
    os: String,
    env: (String) -> String?,
    lane: Executor,
    log: (String) -> Unit,
): Notifier {
    // A case-insensitive prefix match, so "Linux" passes.
    if (!os.lowercase().startsWith("linux")) {
        log("notify none reason=OS")
        return NoNotifier
    }
    // A blank address counts as no bus.
    val bus = env("DBUS_SESSION_BUS_ADDRESS")?.takeIf(String::isNotBlank)
    if (bus == null) {
        log("notify none reason=NO_BUS")
        return NoNotifier
    }
    return try {
        // The probe opens and closes its own connection; DbusNotifier then opens another.
        if (!notificationsAvailable(bus)) {
            log("notify none reason=NO_SERVICE")
            NoNotifier
        } else {
            DbusNotifier(bus, lane, log)
        }
    } catch (e: Throwable) {
        // A failed probe must not kill the app.
        log("notify none reason=FAILED ${e::class.java.simpleName}")
        // This also catches a connection failure thrown by the DbusNotifier constructor.
        NoNotifier
    }
}
