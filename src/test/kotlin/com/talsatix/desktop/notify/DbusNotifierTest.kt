/*
 * Checks that notifierFor returns the silent notifier while no notification service is on the bus,
 * and a live one once dunst serves it. The test posts a note with an action and polls dunst until
 * it counts one displayed note. It then invokes the action through dunstctl, and the click
 * callback has to fire once.
 */
package com.talsatix.desktop.notify

import com.talsatix.desktop.PrivateBus
import com.talsatix.desktop.awaitTrue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertSame
import kotlin.test.assertTrue

class DbusNotifierTest {
    @Test
    fun aPostedNoteRunsItsAction() = PrivateBus().use { bus ->
        val lane = Executors.newSingleThreadExecutor()
        // Nobody serves notifications yet: the silent notifier.
        assertSame(NoNotifier, notifierFor("Linux", bus.env, lane, {}))

        bus.start("dunst")
        // Waits until dunst owns the notifications name; asking before that would give NoNotifier
        // again.
        awaitTrue { "org.freedesktop.Notifications" in bus.run("dbus-send", "--bus=${bus.address}", "--print-reply",
            "--dest=org.freedesktop.DBus", "/org/freedesktop/DBus", "org.freedesktop.DBus.ListNames") }
        val notifier = notifierFor("Linux", bus.env, lane, {})
        assertTrue(notifier.live)
        val clicks = AtomicInteger()
        notifier.show(Note("New episode", "The Show: Episode Two", "Open")) { clicks.incrementAndGet() }
        awaitTrue { "displayed: 1" in bus.run("dunstctl", "count") }
        bus.run("dunstctl", "action", "0")
        awaitTrue { clicks.get() == 1 }
        notifier.close()
    }
}
