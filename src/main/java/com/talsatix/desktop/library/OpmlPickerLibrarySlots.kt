package com.talsatix.desktop.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.talsatix.app.library.LibrarySlots
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen

/**
 * Replaces the OPML import picker with the desktop one; every other slot is delegated to [base].
 */
class OpmlPickerLibrarySlots(base: LibrarySlots) : LibrarySlots by base {
    /**
     * `by base` forwards every other member, so members added to LibrarySlots need no change here.
     */
    @Composable override fun rememberOpmlPicker(onResult: (ByteArray?) -> Unit): (() -> Unit)? = rememberDesktopOpmlPicker(onResult)
}
