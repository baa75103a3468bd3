package com.talsatix.app.tune

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talsatix.app.detail.PageNote
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.OcRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The media the tuner lists waves of: all, radio, podcasts. */
private val MEDIA = listOf(null to OcStr.search_tab_all, "radio" to OcStr.tab_radio, "podcasts" to OcStr.tab_podcasts)

/**
 * The tune sheet while [controller] has it open: the media to list, then the waves; a tap tunes
 * to one (and hands it to [onSetWave]); [onSurf], when given, leaves for Surf.
 */
@Composable
fun TuneSheet(controller: TuneController, onSetWave: ((WaveSeed) -> Unit)? = null, onSurf: (() -> Unit)? = null) {
    val ui = controller.ui
    if (!ui.open) return
    OcBottomSheet(controller::close, ocString(OcStr.home_tune)) {
        Row(Modifier.padding(horizontal = OcDimens.screenPadding), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
            MEDIA.forEach { (media, label) ->
                FilterChip(ui.media == media, { controller.setMedia(media) }, { Text(ocString(label)) })
            }
        }
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()).ocTestId("tune.waves")) {
            when {
                ui.loading -> PageNote(ocString(OcStr.home_loading))
                ui.failed -> OutlinedButton({ controller.setMedia(ui.media) }, Modifier.padding(horizontal = OcDimens.screenPadding)) {
                    Text(ocString(OcStr.home_retry))
                }
            }
            ui.seeds.forEach { seed ->
                OcRow(seed.title, if (seed.id == ui.wave) ocString(OcStr.tune_current) else seed.tags.joinToString(", ").ifEmpty { null },
                    modifier = Modifier.ocTestId("tune.wave." + seed.id).ocClickable(seed.title, Role.Button) {
                        controller.launch(seed)
                        onSetWave?.invoke(seed)
                    })
            }
        }
        onSurf?.let { surf ->
            OutlinedButton({ controller.close(); surf() }, Modifier.padding(horizontal = OcDimens.screenPadding)) {
                Text(ocString(OcStr.home_surf_play))
            }
        }
    }
}
