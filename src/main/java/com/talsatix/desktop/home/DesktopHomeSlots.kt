package com.talsatix.desktop.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talsatix.app.home.HomeActions
import com.talsatix.app.home.HomeSlots
import com.talsatix.app.home.StationTabsShelf
import com.talsatix.app.library.StationsTab
import com.talsatix.app.store.LibraryController
import com.talsatix.desktop.location.rememberDesktopLocationAsk
import com.talsatix.shared.catalog.HomeBlock

/**
 * The desktop's [HomeSlots]. It supplies the station shelf, rendered by
 * [StationTabsShelf]; opening the library from it jumps to the Played tab.
 * [clipRings] is always null.
 */
internal class DesktopHomeSlots(
    private val home: DesktopHome,
    private val library: LibraryController?,
    private val openLibrary: () -> Unit,
) : HomeSlots {
    /**
     * Each call passes the current nearby list and library list. The open-library callback is
     * remembered per instance, so recomposition keeps the same lambda.
     */
    override val stationShelf: (
        @Composable (HomeBlock.Shelf, HomeActions, Modifier) -> Unit
    )? = { shelf, actions, modifier ->
        // No library means an empty "yours" list.
        StationTabsShelf(
            block = shelf,
            actions = actions,
            nearby = home.nearby,
            yours = library?.view?.yours.orEmpty(),
            onOpenLibrary = remember(this) {
                {
                    // Jump first, so the Played tab is already selected when openLibrary shows the
                    // library.
                    library?.jump(StationsTab.PLAYED)
                    openLibrary()
                }
            },
            // Null when the home has no location source.
            location = home.location?.let { rememberDesktopLocationAsk(home.nearby, it) },
            modifier = modifier,
        )
    }

    /**
     * Typed Nothing?, so this can only ever be null.
     */
    override val clipRings: Nothing? = null
}
