/*
 * Provides Now Playing controls that each take what they need from a composition local. Volume and
 * song rating draw nothing when their local is absent. The station actions draw their row in every
 * case but show only the parts whose local, and whose station id, are there.
 */
package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.rating.LocalSongRating
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.LocalLibraryController
import com.talsatix.app.ui.StationBadgePill
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.liveStationId
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Test tags for the volume slider, the mute, like, record and favourite buttons.
 */
const val NOW_VOLUME_ID = "now.volume"
const val NOW_MUTE_ID = "now.mute"
const val NOW_LIKE_ID = "now.like"
const val NOW_RECORD_ID = "now.record"
const val NOW_FAVOURITE_ID = "now.favourite"

/** The player volume ([LocalVolumeControl]): mute and a level slider; nothing without one. */
@Composable
fun NowVolume() {
    val volume = LocalVolumeControl.current ?: return
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(volume::toggleMute, Modifier.ocTestId(NOW_MUTE_ID)) { Text(ocString(if (volume.muted) OcStr.np_unmute else OcStr.np_mute)) }
        // While muted, the slider shows 0 without changing the kept level, and a drag writes the
        // new level straight to the control.
        Slider(if (volume.muted) 0f else volume.level, { volume.level = it }, Modifier.weight(1f).ocTestId(NOW_VOLUME_ID))
    }
}

/** Like or dislike the [song] on air ([LocalSongRating]); a second tap clears it. Nothing where rating is not offered. */
@Composable
fun NowSongRating(song: String) {
    val ratings = LocalSongRating.current ?: return
    // Here 1 means liked and -1 means disliked; any other value leaves both chips unselected.
    val mine = ratings.ratingOf(song)
    Row(horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        // A tap on the chip already selected sends 0 to clear it. Otherwise the tap sets its
        // value, so a disliked song goes straight to liked.
        FilterChip(mine == 1, { ratings.rate(song, if (mine == 1) 0 else 1) }, { Text(ocString(OcStr.np_like)) }, Modifier.ocTestId(NOW_LIKE_ID))
        FilterChip(mine == -1, { ratings.rate(song, if (mine == -1) 0 else -1) }, { Text(ocString(OcStr.np_dislike)) })
    }
}

/**
 * What a station playing offers: recording it ([LocalRecordSlot]), its recording pill, and
 * keeping it among the favourite stations ([LocalLibraryController]).
 */
@Composable
fun NowStationActions(item: PlayableItem) {
    val slot = LocalRecordSlot.current
    val library = LocalLibraryController.current
    // Without a live station id there is no favourite button.
    val id = liveStationId(item)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        // Recording is offered only when a slot is provided and it accepts this item.
        if (slot != null && slot.offered(item)) TextButton({ slot.open(item) }, Modifier.ocTestId(NOW_RECORD_ID)) { Text(ocString(OcStr.np_record)) }
        item.stationSlug?.let { StationBadgePill(it) }
        if (library != null && id != null) {
            // kept is whether this station id is already among the library's stations, and the
            // button sets the opposite. The row it writes is built from the item's slug, title and
            // artwork.
            val kept = library.view.stations.any { it.id == id }
            TextButton({ library.setListed(LibraryList.STATION, LibraryRow(id, RecordKind.STATION, item.stationSlug, item.title, item.artwork), !kept) }, Modifier.ocTestId(NOW_FAVOURITE_ID)) {
                Text(ocString(if (kept) OcStr.book_favourite_on else OcStr.book_favourite))
            }
        }
    }
}
