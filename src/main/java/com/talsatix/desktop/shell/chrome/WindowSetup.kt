package com.talsatix.desktop.shell.chrome

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.WindowPrefs
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The remembered position, or null (centre) when it would land off every current screen — guards a
 * saved position from a removed monitor. In a headless environment the result is always null.
 */
fun windowPositionIfOnScreen(x: Int, y: Int): WindowPosition? {
    if (GraphicsEnvironment.isHeadless()) return null
    val onScreen = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        .any { it.defaultConfiguration.bounds.contains(x, y) }
    return if (onScreen) WindowPosition(x.dp, y.dp) else null
}

/** Full window content + transparent title bar + hidden title on macOS. A
 *  no-op elsewhere / for non-JFrame windows. */
fun installMacChrome(platform: ChromePlatform, window: Window) {
    if (platform != ChromePlatform.MACOS) return
    val root = (window as? JFrame)?.rootPane ?: return
    root.putClientProperty("apple.awt.fullWindowContent", true)
    root.putClientProperty("apple.awt.transparentTitleBar", true)
    root.putClientProperty("apple.awt.windowTitleVisible", false)
}

/**
 * Debounced (500 ms) position+size persistence for [window]: every move writes (read-modify-write),
 * every resize or window-state change writes only in a wide layout. Writes run on the store
 * executor. [prefs] is the app's cell (updated in place).
 */
fun trackWindowGeometry(
    window: Window,
    scope: CoroutineScope,
    prefs: AtomicReference<WindowPrefs>,
    dir: Path,
    wide: () -> Boolean,
) {
    var pending: Job? = null
    fun save() {
        // Cancelling the previous job turns a burst of events into one write, 500 ms after the
        // last event.
        pending?.cancel()
        pending = scope.launch {
            delay(500)
            val frame = window as? Frame
            // Both maximise bits must be set, and a window that is not a Frame always counts as
            // not maximised.
            val maximised = frame != null && (frame.extendedState and Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
            // wide() is read when the delay ends, not when the event fired.
            val next = prefs.updateAndGet {
                it.withGeometry(wide(), window.x, window.y, window.width, window.height, maximised)
            }
            // Write failures are swallowed, while the in-memory prefs already hold the new
            // geometry.
            OcThreads.store.execute { runCatching { next.write(dir) } }
        }
    }
    window.addComponentListener(object : ComponentAdapter() {
        override fun componentMoved(e: ComponentEvent) = save()
        override fun componentResized(e: ComponentEvent) { if (wide()) save() }
    })
    window.addWindowStateListener { if (wide()) save() }
}
