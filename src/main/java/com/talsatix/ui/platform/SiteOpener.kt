package com.talsatix.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Opens the product's web pages and outside links in the browser. */
interface SiteOpener {
    /** Opens the site page at [path] (starting with "/"); false if refused. */
    fun open(path: String): Boolean

    /** Opens the absolute http(s) [url]; false if refused. */
    fun openUrl(url: String, external: Boolean): Boolean
}

val LocalSiteOpener: ProvidableCompositionLocal<SiteOpener?> = staticCompositionLocalOf { null }
