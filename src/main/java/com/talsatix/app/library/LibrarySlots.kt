package com.talsatix.app.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen

/** What the platform puts into the Library screen. */
interface LibrarySlots {
    /** The Downloads segment. */
    val downloads: @Composable (LazyListState) -> Unit

    /** The Clips segment, when the platform has one. */
    val clips: (@Composable (LazyListState, () -> Unit, (Screen) -> Unit) -> Unit)?

    /** The Recordings segment; none unless the platform records. */
    val recordings: @Composable (LazyListState) -> Unit get() = {}

    /** Opens the Clips segment. */
    fun openClips() {}

    /** The count shown on a segment's tab; null = none. */
    @Composable
    fun moreCount(segment: String): Int?

    fun onUnfollow(row: LibraryRow)

    /** A launcher that picks an OPML file and hands over its bytes (null on cancel); null = no import. */
    @Composable
    fun rememberOpmlPicker(onResult: (ByteArray?) -> Unit): (() -> Unit)? = null
}

/** No platform slots. */
object NoLibrarySlots : LibrarySlots {
    override val downloads: @Composable (LazyListState) -> Unit = {}
    override val clips: (@Composable (LazyListState, () -> Unit, (Screen) -> Unit) -> Unit)? = null

    @Composable
    override fun moreCount(segment: String): Int? = null

    override fun onUnfollow(row: LibraryRow) = Unit
}

val LocalLibrarySlots = staticCompositionLocalOf<LibrarySlots> { NoLibrarySlots }
