package com.talsatix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.talsatix.desktop.media.OsMedia

/** Closes the OS media session when [osMedia] leaves the composition. */
class OsMediaDisposer(private val osMedia: MutableState<OsMedia>) : DisposableEffectResult {
    /**
     * Reads the state at dispose time, so it closes whichever session the state holds then.
     */
    override fun dispose() {
        osMedia.value.close()
    }
}
