package com.talsatix.desktop.platform

import java.awt.EventQueue
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Watches the UI (AWT event) thread: once a second it posts a probe there. A probe that waits
 * longer than [STALL_MS] counts as a stall, and the UI thread's stack is written to
 * `ui-stall.txt` in the log folder. After each answered probe [startFor]'s callback runs, so
 * whatever follows the window (the video embed) is re-aimed, also after a stall.
 */
object UiWatchdog {
    const val STALL_MS = 2_000L
    const val FILE_NAME = "ui-stall.txt"

    @Volatile private var started = false

    fun startFor(logDir: Path, onReaim: () -> Unit) {
        if (started) return
        started = true
        val edt = AtomicReference<Thread?>(null)
        Thread({
            // Only while a window is still displayable (shown or hidden): once the last one is
            // disposed the probes stop, so they no longer restart the AWT event thread and the JVM
            // can end after main's shutdown.
            while (Window.getWindows().any { it.isDisplayable }) {
                Thread.sleep(1_000)
                val sent = System.nanoTime()
                val answered = AtomicLong(0L)
                EventQueue.invokeLater { edt.set(Thread.currentThread()); answered.set(System.nanoTime()) }
                // Waits up to STALL_MS for the probe, then for as long as the stall lasts.
                while (answered.get() == 0L && System.nanoTime() - sent < STALL_MS * 1_000_000) Thread.sleep(50)
                if (answered.get() == 0L) {
                    val stack = edt.get()?.stackTrace.orEmpty().joinToString("\n") { "  at $it" }
                    OcLog.line("OcWatchdog", "ui stall over ${STALL_MS}ms")
                    runCatching { Files.writeString(logDir.resolve(FILE_NAME), "${Instant.now()} ui stall\n$stack\n") }
                    while (answered.get() == 0L) Thread.sleep(100)
                    OcLog.line("OcWatchdog", "ui back after ${(answered.get() - sent) / 1_000_000}ms")
                }
                runCatching(onReaim)
            }
        }, "oc-ui-watchdog").apply { isDaemon = true }.start()
    }
}
