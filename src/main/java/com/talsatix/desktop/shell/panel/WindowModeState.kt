package com.talsatix.desktop.shell.panel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.WindowMode
import com.talsatix.desktop.platform.WindowPrefs
import java.nio.file.Path
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/**
 * The window-mode choice: reactive, persisted, and availability-gated. The STORED mode is
 * kept apart from the EFFECTIVE one: if the tray proves NONE, the effective mode falls
 * back to WINDOW without touching the stored choice.
 *
 * Persisted through [WindowPrefs]; each change is written to [dir] on the [io] executor,
 * and write failures are ignored.
 */
class WindowModeState(
    private val prefs: AtomicReference<WindowPrefs>,
    private val dir: Path,
    val supported: Boolean,
    private val io: Executor = Executor { OcThreads.store.execute(it) },
) {
    var stored: WindowMode by mutableStateOf(prefs.get().mode)
        private set

    // PENDING counts like LIVE in effectiveMode, so Panel stays effective until the tray proves
    // NONE.
    var tray: TrayState by mutableStateOf(TrayState.PENDING)

    /** "Always on top" choice. Persisted. */
    var keepOnTop: Boolean by mutableStateOf(prefs.get().keepOnTop)
        private set

    /** Wide mode choice. Persisted. */
    var wide: Boolean by mutableStateOf(prefs.get().wide)
        private set

    val effective: WindowMode
        get() = effectiveMode(stored, tray, supported)

    fun chooseWide(on: Boolean) {
        wide = on
        // The atomic update keeps fields set by other choose calls, so one change never drops
        // another.
        val next = prefs.updateAndGet { it.copy(wide = on) }
        // The snapshot is written later on io. The state above is already changed even if the
        // write fails.
        io.execute { runCatching { next.write(dir) } }
    }

    fun choose(m: WindowMode) {
        stored = m
        val next = prefs.updateAndGet { it.copy(mode = m) }
        io.execute { runCatching { next.write(dir) } }
    }

    fun chooseKeepOnTop(on: Boolean) {
        keepOnTop = on
        val next = prefs.updateAndGet { it.copy(keepOnTop = on) }
        io.execute { runCatching { next.write(dir) } }
    }
}
