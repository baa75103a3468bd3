package com.talsatix.app.station

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening

/**
 * What the player surfaces show while a station opens: [shown] is the opening as a provisional
 * now-state until the player has the station, then the player's own state.
 */
class OpeningFeedback(
    val opening: Opening?,
    val phase: OpenPhase?,
    val shown: NowState?,
    val provisional: Boolean,
    val stop: () -> Unit,
    val retry: () -> Unit,
)

@Composable
fun rememberOpeningFeedback(opener: StationOpener, now: NowState?, stop: () -> Unit): OpeningFeedback {
    LaunchedEffect(now?.mediaId) { opener.settled(now?.mediaId) }
    val opening = opener.opening
    val provisional = opening != null && now?.mediaId != opener.expectedId
    val shown = if (provisional && opening != null) NowState(null, PlayableKind.RADIO, opening.name ?: opening.slug, artwork = opening.logo) else now
    val halt = remember(opener, stop) { { opener.stop(); stop() } }
    return OpeningFeedback(opening, opening?.let { opener.phase }, shown, provisional, halt, opener::retry)
}
