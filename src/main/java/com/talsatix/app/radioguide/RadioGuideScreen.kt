/*
 * Lists the guide's programmes that have not yet ended, each with its station and time span. A tap
 * opens or plays the station, and a record button appears where a record slot offers shows. The
 * read starts when the screen is first composed. Rows are drawn from the controller's state
 * through DetailPage, which also receives refresh.
 */
package com.talsatix.app.radioguide

import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.detail.DetailPage
import com.talsatix.app.player.GuideRecordTarget
import com.talsatix.app.player.LocalRecordSlot
import com.talsatix.app.station.localStationOpen
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcRow
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
/**
 * The pattern ends with a space so that a day prefix runs straight into the clock time that
 * follows it.
 */
private val DAY = DateTimeFormatter.ofPattern("EEE d MMM ").withZone(ZoneId.systemDefault())

/** What is on air now and next (with the day when it is not today); a tap plays the programme's station. */
@Composable
fun RadioGuideScreen(guide: RadioGuideController, reachability: Reachability, modifier: Modifier) {
    // Keyed on the controller, so open runs once per controller rather than on each recomposition.
    LaunchedEffect(guide) { guide.open() }
    val port = LocalPlayback.current
    val open = localStationOpen.current
    // Null unless a slot exists and offers shows; then no trailing record button is drawn on any
    // row.
    val record = LocalRecordSlot.current?.takeIf { it.offersShows }
    val locale = LocalOcLocale.current.locale
    DetailPage(guide.state, guide::refresh, modifier, "radioguide") { _ ->
        items(guide.onAir(), key = { it.station.id + "." + it.startMs }) { e ->
            val start = Instant.ofEpochMilli(e.startMs)
            // Compares the start's local date with today's local date. Only a programme starting
            // on another day gets the weekday-and-date prefix, formatted in the app's locale,
            // while TIME keeps the default locale.
            val day = if (LocalDate.ofInstant(start, ZoneId.systemDefault()) == LocalDate.now()) "" else DAY.withLocale(locale).format(start)
            // Both ends use the system zone. An end that falls on the next day shows only its
            // clock time, with no day.
            val time = day + TIME.format(start) + "–" + TIME.format(Instant.ofEpochMilli(e.endMs))
            OcRow(e.name, "${e.station.name} · $time", logo = e.station.logo, planned = true,
                modifier = Modifier.ocTestId("guide." + e.station.slug).ocClickable(e.name, Role.Button) {
                    // Without a station opener, the station plays directly if stationPlayable
                    // gives something for it. Otherwise the tap does nothing.
                    open?.invoke(e.station.slug, e.station) ?: stationPlayable(e.station)?.let { port?.playNow(it) }
                }, trail = record?.let { slot -> {
                    // The target carries the station's id, slug, name, logo and stream along with
                    // the programme's id, name and times, all taken from this row.
                    TextButton({ slot.openShow(GuideRecordTarget(e.station.id, e.station.slug, e.station.name, e.station.logo, e.station.streamUrl, e.showId, e.name, e.startMs, e.endMs)) }) {
                        Text(ocString(OcStr.np_record))
                    }
                } })
        }
    }
}
