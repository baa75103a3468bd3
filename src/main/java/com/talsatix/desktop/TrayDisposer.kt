package com.talsatix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.talsatix.desktop.tray.Tray

/** Closes the system-tray icon when [tray] leaves the composition. */
class TrayDisposer(private val tray: MutableState<Tray>) : DisposableEffectResult {
    /**
     * Reads the state at dispose time, so it closes whichever tray the state holds then.
     */
    override fun dispose() {
        tray.value.close()
    }
}
