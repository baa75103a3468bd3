/*
 * Drives the MPRIS media interface from the command line over a private session bus. A
 * RecordingPort stands in for the player. Each command the bus delivers is applied to the port by
 * runCommand, and push then republishes the port's state, so playerctl reads back exactly what the
 * command changed. The test checks status, metadata and Position, then play-pause, a relative
 * seek, next and stop. Finally it checks that raiseRunning reaches the running instance's raise
 * callback exactly once.
 */
package com.talsatix.desktop.media

import com.talsatix.app.screens.RecordingPort
import com.talsatix.desktop.PrivateBus
import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.media.mpris.raiseRunning
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MprisMediaTest {
    @Test
    fun playerctlDrivesThePlayerAndReadsItBack() = PrivateBus().use { bus ->
        // A second start asks the first to come forward; with no first instance nothing answers.
        assertFalse(raiseRunning(bus.address))
        // The player as far as the media keys reach it: one episode of two, 20 min long, at 5 min.
        val port = RecordingPort(NowState("e1", PlayableKind.PODCAST_EPISODE, "Episode One", "The Show", durationMs = 1_200_000, playing = true), 2)
        port.position = 300_000L
        val raised = AtomicInteger()
        lateinit var media: OsMedia
        // Publishes the port's current item, position and queue place; it has to be called after
        // every change, or the bus keeps showing the old state.
        fun push() = media.publish(osMediaState(port.now, port.positionMs(), port.queueCurrent, port.queueCount, false, System.nanoTime()))
        // Each command from the bus goes to runCommand on the port and is followed by push, so the
        // change is visible before playerctl asks again.
        media = osMediaFor("Linux", bus.env, { runCommand(port, it); push() }, {}, raise = { raised.incrementAndGet() })
        // Publishing once before any query gives the first status read something to show.
        push()
        fun ctl(vararg args: String) = bus.run("playerctl", "-p", "talsatix", *args).trim()

        awaitTrue { ctl("status") == "Playing" }
        // mpris:length is in microseconds, so the 1,200,000 ms duration reads as 1,200,000,000.
        assertEquals("Episode One|The Show|1200000000", ctl("metadata", "--format", "{{title}}|{{artist}}|{{mpris:length}}"))
        // Position is read with Properties.Get, whose answer is a variant.
        assertContains(bus.call("--dest", "org.mpris.MediaPlayer2.talsatix", "--object-path", "/org/mpris/MediaPlayer2",
            "--method", "org.freedesktop.DBus.Properties.Get", "org.mpris.MediaPlayer2.Player", "Position"), "(<int64 ")
        ctl("play-pause")
        awaitTrue { ctl("status") == "Paused" }
        assertFalse(port.now!!.playing)
        // "60+" seeks forward 60 s from 300,000 ms, which gives 360,000.
        ctl("position", "60+")
        assertEquals(360_000L, port.position)
        ctl("next")
        // Next moves the queue from index 0 to index 1 of the two.
        assertEquals(1, port.at)
        ctl("stop")
        awaitTrue { ctl("status") == "Stopped" }

        // Now that this instance is registered, a second start's raise call is answered and
        // reaches the raise callback.
        assertTrue(raiseRunning(bus.address))
        assertEquals(1, raised.get())
        media.close()
    }
}
