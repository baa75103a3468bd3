package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import com.talsatix.app.surf.SurfScreen
import com.talsatix.app.tune.TuneSheet
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.shared.nav.siteUrl

/** Whether the desktop window is currently shown; defaults to shown. */
val LocalWindowShown: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Desktop host for the shared [SurfScreen] and its Tune sheet.
 */
@Composable
internal fun DesktopSurfHost(
    home: DesktopHome,
    onClose: () -> Unit,
    modifier: Modifier,
    onKeepListening: (() -> Unit)? = null,
) {
    // Keep SURF informed whenever the window's visibility changes.
    val shown = LocalWindowShown.current
    // Also runs on first composition, so SURF gets the initial visibility and not only later
    // changes.
    LaunchedEffect(shown) { home.surf.onShown(shown) }
    // The share slot may be absent; in that case sharing quietly does nothing.
    val share = LocalDetailSlots.current.share
    // The Tune callback reads the current media when the user taps it, not when the screen is
    // composed.
    SurfScreen(
        surf = home.surf,
        catalog = home.catalog,
        onClose = onClose,
        onOpenTune = { wave -> home.tune.open("SURF", wave, home.catalog.currentMedia) },
        modifier = modifier,
        onShare = { path, label -> share?.invoke(label, siteUrl(path, null)) },
        isDesktop = true,
        showBottomScrim = true,
        tuneOpen = home.tune.ui.open,
        onKeepListening = onKeepListening,
    )
    // SURF's own Tune sheet; a wave change reseeds the surf deck.
    TuneSheet(
        controller = home.tune,
        onSetWave = { wave -> home.surf.setWave(wave, home.catalog.surfSeedPages()) },
    )
}
