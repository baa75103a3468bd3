package com.talsatix.app.station

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.shared.catalog.CatalogStation

/** Opens a station by slug, with what the screen already knows of it; null where there is no opener. */
val localStationOpen: ProvidableCompositionLocal<((String, CatalogStation?) -> Unit)?> = staticCompositionLocalOf { null }
