/*
 * Builds the desktop composition root by providing shared CompositionLocals, then applying the
 * theme and a full-window Box that lays out the caller's content. The sheet host state comes from
 * rememberSheetHostState and is shared through LocalSheetHost. When hostSheets is true,
 * OcSheetHost is added to that Box; when false, the state is still provided but no OcSheetHost is
 * placed here.
 */
package com.talsatix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import coil3.ImageLoader

import com.talsatix.app.theme.TalsaTixTheme
import com.talsatix.app.ui.LocalArtworkLoader
import com.talsatix.app.ui.LocalSheetCloseButton
import com.talsatix.app.ui.LocalSheetHost
import com.talsatix.app.ui.OcSheetHost
import com.talsatix.app.ui.rememberSheetHostState
import com.talsatix.desktop.home.MemoryHomeSettings
import com.talsatix.desktop.platform.DesktopSiteOpener
import com.talsatix.ui.icons.LocalOcIcons
import com.talsatix.ui.locale.JvmOcLocale
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.platform.DeviceSettings
import com.talsatix.ui.platform.LocalDeviceSettings
import com.talsatix.ui.platform.LocalOcBack
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.LocalOcStrings

import java.util.Locale

/**
 * Desktop root: provides the CompositionLocals the shared composables need, including the
 * [LocalArtworkLoader]. The defaults supply the desktop icons, a [DesktopSiteOpener] for the
 * current locale, in-memory settings, and the sheet host drawn over the content.
 */
@Composable
fun DesktopUi(
    strings: DesktopOcStrings,
    loader: ImageLoader,
    back: DesktopOcBack? = remember { DesktopOcBack() },
    settings: DeviceSettings? = remember { MemoryHomeSettings() },
    site: SiteOpener? = remember(strings.locale) { DesktopSiteOpener(strings.locale) },
    sheetCloseButton: Boolean = true,
    hostSheets: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The language tag is parsed once per tag value, and JvmOcLocale is remembered on the parsed
    // Locale, so neither object is rebuilt on unrelated recompositions.
    val locale = remember(strings.locale) { Locale.forLanguageTag(strings.locale) }
    // The nullable parameters are passed straight through, so an explicit null argument provides
    // null rather than the default. Layout direction is recomputed from isRtl on every
    // recomposition because it is not remembered.
    CompositionLocalProvider(
        LocalOcStrings provides strings,
        LocalOcIcons provides DesktopOcIcons,
        LocalArtworkLoader provides loader,
        LocalOcBack provides back,
        LocalDeviceSettings provides settings,
        LocalSiteOpener provides site,
        LocalSheetHost provides rememberSheetHostState(),
        LocalSheetCloseButton provides sheetCloseButton,
        LocalOcLocale provides remember(locale) { JvmOcLocale(locale) },
        LocalLayoutDirection provides
            (if (isRtl(strings.locale)) LayoutDirection.Rtl else LayoutDirection.Ltr),
    ) {
        // The theme sits inside the provider, so it and everything below it read these locals.
        TalsaTixTheme {
            // TopStart is relative to layout direction, so under Rtl the children align to the top
            // right.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                content()
                // Box draws children in order, so the sheet host, coming after content, is drawn
                // above it.
                if (hostSheets) OcSheetHost()
            }
        }
    }
}
