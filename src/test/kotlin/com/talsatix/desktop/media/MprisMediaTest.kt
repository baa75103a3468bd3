package com.talsatix.desktop.media

import com.talsatix.desktop.PrivateBus
import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.media.mpris.raiseRunning
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.SkipDir
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MprisMediaTest {
    /** The player as far as the media keys reach it: one episode, 20 min long, at 5 min. */
    private class Port : PlaybackPort {
        override var now: NowState? = NowState("e1", PlayableKind.PODCAST_EPISODE, "Episode One", "The Show", durationMs = 1_200_000, playing = true)
        var position = 300_000L
        override val queueCurrent = 0
        override val queueCount = 2
        var at = 0
        override fun nowItem(): PlayableItem? = null
        override fun positionMs() = position
        override fun play(items: List<PlayableItem>, start: Int) = Unit
        override fun playNow(item: PlayableItem) = Unit
        override fun playAt(index: Int) { at = index }
        override fun playPrevious() = Unit
        override fun toggle() { now = now?.copy(playing = !now!!.playing) }
        override fun stop() { now = null }
        override fun seekTo(positionMs: Long, by: SeekBy) { position = positionMs }
        override fun setSpeed(speed: Float) = Unit
        override fun skip(dir: SkipDir) = Unit
    }

    @Test
    fun playerctlDrivesThePlayerAndReadsItBack() = PrivateBus().use { bus ->
        val env = { k: String -> if (k == "DBUS_SESSION_BUS_ADDRESS") bus.address else null }
        // A second start asks the first to come forward; with no first instance nothing answers.
        assertFalse(raiseRunning(bus.address))
        val port = Port()
        val raised = AtomicInteger()
        lateinit var media: OsMedia
        fun push() = media.publish(osMediaState(port.now, port.positionMs(), port.queueCurrent, port.queueCount, false, System.nanoTime()))
        media = osMediaFor("Linux", env, { runCommand(port, it); push() }, {}, raise = { raised.incrementAndGet() })
        push()
        fun ctl(vararg args: String) = bus.run("playerctl", "-p", "talsatix", *args).trim()

        awaitTrue { ctl("status") == "Playing" }
        assertEquals("Episode One|The Show|1200000000", ctl("metadata", "--format", "{{title}}|{{artist}}|{{mpris:length}}"))
        // Position is read with Properties.Get, whose answer is a variant.
        assertContains(bus.run("gdbus", "call", "--address", bus.address, "--dest", "org.mpris.MediaPlayer2.talsatix", "--object-path", "/org/mpris/MediaPlayer2",
            "--method", "org.freedesktop.DBus.Properties.Get", "org.mpris.MediaPlayer2.Player", "Position"), "(<int64 ")
        ctl("play-pause")
        awaitTrue { ctl("status") == "Paused" }
        assertFalse(port.now!!.playing)
        ctl("position", "60+")
        assertEquals(360_000L, port.position)
        ctl("next")
        assertEquals(1, port.at)
        ctl("stop")
        awaitTrue { ctl("status") == "Stopped" }

        assertTrue(raiseRunning(bus.address))
        assertEquals(1, raised.get())
        media.close()
    }
}
